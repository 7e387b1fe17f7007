package app.docx.render;

import java.util.ArrayList;
import java.util.List;

import t3.docx.source.PathNode;

/**
 * One report block, a field or the statistics of one of its types, with its outline number and
 * its queued chart tasks.
 */
public class BlockNode {
  final PathNode node;
  final List<Integer> number;
  final List<DeferredTask> tasks = new ArrayList<>();

  BlockNode(PathNode node, List<Integer> number) {
    this.node = node;
    // BlockTreeBuilder hands the same list to every sibling and changes it after each, so it is
    // copied.
    this.number = new ArrayList<>(number);
  }
}
