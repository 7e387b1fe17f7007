package t3.utils.export;

/**
 * What a source picker shows of the sources chosen: a title, the server, the database and the
 * collections, why the choice is not usable yet, and whether the server is locked read-only.
 */
public interface ExportSource {

    String getTitle();

    String getServerName();

    String getDatabaseName();

    String getCollectionNames();

    /** Null while the choice is usable. */
    String getValidationError();

    boolean isReadOnlyLocked();
}
