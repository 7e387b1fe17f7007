package app.utils.docsview;

/**
 * The presentations a document view can show its documents in.
 */
public enum ViewMode {
    TREE, TABLE, JSON
}
