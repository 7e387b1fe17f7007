package t3.docx.source;

import java.util.Collection;

/**
 * Statistics of values that hold unnamed rows, such as the elements of arrays.
 */
public interface SourceTable {
  Collection<? extends PathNode> getRows();
}
