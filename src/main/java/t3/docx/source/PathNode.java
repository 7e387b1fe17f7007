package t3.docx.source;

/**
 * A node of the sampled schema tree: a field (SourceSection) or the statistics of one type of its
 * values (FieldStats).
 */
public abstract class PathNode {
  protected final PathNode parent;

  protected PathNode(PathNode parent) {
    this.parent = parent;
  }

  public PathNode getParent() {
    return parent;
  }

  /**
   * The elements naming this node, for a path in the report: the field preceded by the type whose
   * style it is written in, and for array elements the element type after it.
   */
  public abstract PathNode[] getElements();
}
