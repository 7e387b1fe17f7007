package t3.docx.source;

/**
 * Statistics of values that refer to other nodes, such as references to other documents.
 */
public interface SourceReferable {
  PathNode[] getReferences();
}
