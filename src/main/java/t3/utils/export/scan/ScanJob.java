package t3.utils.export.scan;

/**
 * A source to scan, picked from a connection tree. {@link SchemaScanJob} scans the schema of one
 * collection.
 */
public abstract class ScanJob {
}
