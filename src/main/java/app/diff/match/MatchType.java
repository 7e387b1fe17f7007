package app.diff.match;

/**
 * How the field name of a FieldMatchRule is found in a document.
 */
public enum MatchType {
    /** The name is a dotted path from the document root. */
    ABSOLUTE_PATH
}
