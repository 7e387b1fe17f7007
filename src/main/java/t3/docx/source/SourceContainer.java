package t3.docx.source;

import java.util.Collection;

/**
 * Statistics of values that hold fields of their own.
 */
public interface SourceContainer {
  Collection<? extends PathNode> getChildren();
}
