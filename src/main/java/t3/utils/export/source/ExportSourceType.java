package t3.utils.export.source;

/**
 * The kinds of ExportSource. The constant's name is stored as "type" in the source's map.
 */
public enum ExportSourceType {
    COLLECTION
}
