package t3.utils.document;

/**
 * How FieldTreeBuilder turns numeric name segments such as "tags.0" into array elements.
 */
public enum IndexMode {
    /** Numeric segments are plain names. */
    DO_NOT_DETECT,
    /** Elements keep their order, gaps are closed and elements without a value are dropped. */
    REMOVE_EMPTY,
    /** Elements keep their order and gaps are closed. */
    SQUASH,
    /** Each index keeps its position; gaps are filled with null elements. */
    EXACT
}
