package t3.utils.document;

/**
 * Where a table view gets its documents from. The table model decides what it asks of a source.
 */
public interface DocumentSource {
}
