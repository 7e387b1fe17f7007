/*
 * Flattens a SourceTree into the nodes list in pre-order, pairing each visited node with a list of
 * 1-based position numbers for subclasses to use. The constructor puts the root first with an
 * empty number list, then gives each top-level child a one-element number and lets collectNodes
 * recurse. Each step records a node before visiting its children, so a parent precedes its
 * descendants.
 */
package app.docx.render;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import t3.docx.source.FieldStats;
import t3.docx.source.PathNode;
import t3.docx.source.SourceContainer;
import t3.docx.source.SourceReferable;
import t3.docx.source.SourceSection;
import t3.docx.source.SourceTable;
import t3.docx.source.SourceTree;

public abstract class BlockTreeBuilder {

  protected static final int LARGE_WIDTH = 800;
  protected static final int SMALL_WIDTH = 500;
  protected final SourceTree source;
  protected List nodes = new ArrayList<>();

  protected BlockTreeBuilder(SourceTree source) {
    this.source = source;
    this.nodes.add(new BlockNode(source.data.getRoot(), new ArrayList<>()));

    AtomicInteger nodeCount = new AtomicInteger();
    if (!isEmptyTree()) {
      // Top-level children are numbered 1, 2, 3 in iteration order, so the first is passed [1].
      source.data.getRoot().getChildren().forEach(c -> collectNodes(c, Lists.newArrayList(nodeCount.incrementAndGet()), nodes));
    }
  }

  protected boolean isEmptyTree() {
    return source.data.getRoot() == null && nodes.size() <= 1;
  }

  /**
   * Any node that is not a SourceSection is cast to FieldStats, so other PathNode kinds throw
   * ClassCastException. A child is passed its parent's number extended by its position; the second
   * child of a node numbered [2] is passed [2, 2].
   */
  private static void collectNodes(PathNode node, List parentNumber, List target) {
    AtomicInteger nodeCount = new AtomicInteger();
    List newNumber = Lists.newArrayList(parentNumber);
    newNumber.add(0);

    if (node instanceof SourceSection) {
      SourceSection section = (SourceSection) node;
      target.add(new BlockNode(section, parentNumber));

      section.getChildren().forEach(child -> {
        newNumber.set(newNumber.size() - 1, nodeCount.incrementAndGet());
        collectNodes(child, newNumber, target);
      });

    } else {
      FieldStats stats = (FieldStats) node;
      target.add(new BlockNode(stats, parentNumber));

      // Container children, references and table rows share one counter, so with two container
      // children and one reference the reference gets position 3.
      if (stats instanceof SourceContainer) {
        SourceContainer container = (SourceContainer) stats;
        container.getChildren().forEach(child -> {
          newNumber.set(newNumber.size() - 1, nodeCount.incrementAndGet());
          collectNodes(child, newNumber, target);
        });
      }

      if (stats instanceof SourceReferable) {
        SourceReferable reference = (SourceReferable) stats;
        Arrays.asList(reference.getReferences()).forEach(child -> {
          newNumber.set(newNumber.size() - 1, nodeCount.incrementAndGet());
          collectNodes(child, newNumber, target);
        });
      }

      if (stats instanceof SourceTable) {
        SourceTable table = (SourceTable) stats;
        table.getRows().forEach(child -> {
          newNumber.set(newNumber.size() - 1, nodeCount.incrementAndGet());
          collectNodes(child, newNumber, target);
        });
      }
    }
  }
}
