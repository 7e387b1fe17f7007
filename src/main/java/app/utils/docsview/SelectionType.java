package app.utils.docsview;

/**
 * What the user last selected in a field tree: nothing, a whole document or a field in it.
 */
public enum SelectionType {
    NONE,
    DOCUMENT,
    FIELD
}
