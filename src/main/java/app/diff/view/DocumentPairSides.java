package app.diff.view;

import java.util.ArrayDeque;
import java.util.Deque;

import t3.utils.binding.Binding;
import t3.utils.document.DiffDocument;
import t3.utils.document.DiffLeaf;
import t3.utils.document.DiffStatus;
import t3.utils.document.DocumentGroup;
import t3.utils.document.FieldNode;

/**
 * A pair of source and target sides of a diff
 */
public class DocumentPairSides {

  /**
   * source holds the ancestor leaf and target the revised one, as passed to the constructor.
   */
  private final DiffLeaf source;
  private final DiffLeaf target;

  public DocumentPairSides(DiffLeaf ancestor, DiffLeaf revised) {
    this.source = ancestor;
    this.target = revised;
  }

  public DiffLeaf getSource() {
    return source;
  }

  public DiffLeaf getTarget() {
    return target;
  }

  /**
   * Add counterparts on the other side for the elements present on the source side only or the target side only.
   */
  public void markSourceAndTargetSides() {
    addCounterparts(source, DiffStatus.SOURCE_ONLY_SOURCE_SIDE);
    addCounterparts(target, DiffStatus.TARGET_ONLY_TARGET_SIDE);
  }

  /**
   * Ensure that, in the target section, a counterpart exists for each node in the source section which is present in the source side
   * only; and vice versa.
   * 
   * Nodes added get the other side type of their counterparts' merge mode, and both nodes are linked to each other.
   * 
   * @param root the root whose descendants are examined
   * @param sideType the merge mode of the nodes that need a counterpart
   */
  private void addCounterparts(DiffLeaf root, DiffStatus sideType) {
    Deque<FieldNode> remaining = new ArrayDeque<>();

    // The root never gets a counterpart. Only its descendants are examined.
    remaining.addAll(root.getChildren());

    while (!remaining.isEmpty()) {
      // pop() takes from the head while addAll appends at the tail, so the walk is breadth-first.
      FieldNode node = remaining.pop();
      if (sideType.equals(node.getMergeMode())) {
        // The counterpart is placed under whatever the parent is linked to. If that is null or not
        // a DocumentGroup, the node gets none.
        FieldNode counterpartParent = node.getParent().getLinked();
        if (counterpartParent instanceof DocumentGroup) {
          DocumentGroup target = (DocumentGroup) counterpartParent;
          FieldNode counterpartNode = createCounterpart(node, target, node.getName(), node.getMergeMode().getOtherSideType());
          target.addChild(counterpartNode);
          // Links are set both ways so either node can find the other.
          node.setLinked(counterpartNode);
          counterpartNode.setLinked(node);
        }
      }
      // Descendants are queued whether or not this node needed a counterpart.
      if (node instanceof DocumentGroup) {
        remaining.addAll(((DocumentGroup) node).getChildren());
      }
    }

  }

  private FieldNode createCounterpart(FieldNode node, FieldNode parent, String name, DiffStatus mode) {
    FieldNode child;

    // Groups get a new, childless DiffDocument; leaf fields copy the original's type and value.
    if (node instanceof DocumentGroup) {
      child = new DiffDocument(parent, name);
    } else {
      child = new FieldNode(parent, name, node.getType(), node.getValue());
    }
    child.setExpanded(true);
    child.setMergeMode(mode);
    return child;
  }

  /**
   * Declare the binding of each element (source or target) to the source and target sides.
   */
  public void assignSides() {
    assignSide(source, Binding.SOURCE);
    assignSide(target, Binding.TARGET);
  }

  /**
   * Ensure that each node of the subtree, including its root, carries a source/target binding which indicates whether it belongs to the
   * source or target side of the compared document pair.
   * 
   * @param root the root of the subtree to label
   * @param binding the binding
   */
  private void assignSide(DiffLeaf root, Binding binding) {
    Deque<FieldNode> remaining = new ArrayDeque<>();

    // Unlike addCounterparts, the root itself is labelled as well as every descendant.
    remaining.addFirst(root);

    while (!remaining.isEmpty()) {
      FieldNode node = remaining.pop();
      node.setBinding(binding);
      if (node instanceof DocumentGroup) {
        DocumentGroup parent = (DocumentGroup) node;
        remaining.addAll(parent.getChildren());
      }
    }

  }
}
