package t3.utils.document;

import java.util.List;

/**
 * Where a table view gets its documents from. The table model decides what it asks of a source.
 */
public interface DocumentSource {

    /** The name saved table layouts are found by, e.g. "database.collection". */
    String getName();

    /** The documents; a table adds pasted documents to this list. */
    List<DiffLeaf> getDocuments();
}
