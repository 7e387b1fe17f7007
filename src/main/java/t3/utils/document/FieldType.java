package t3.utils.document;

/**
 * The BSON type of a field, with the readable name that toMap writes and fromString reads back.
 * DOCUMENT, ARRAY and OBJECT are the container types.
 */
public enum FieldType {
    DOCUMENT("Document"),
    ARRAY("Array"),
    OBJECT("Object"),
    STRING("String"),
    NUMBER("Double"),
    NUMBER_INT("Int32"),
    NUMBER_LONG("Int64"),
    NUMBER_DECIMAL("Decimal128"),
    BOOLEAN("Boolean"),
    DATE("Date"),
    TIMESTAMP("Timestamp"),
    OBJECT_ID("ObjectId"),
    BINARY("Binary"),
    REGEX("Regular Expression"),
    SYMBOL("Symbol"),
    CODE("JavaScript"),
    CODE_WITH_SCOPE("JavaScript with Scope"),
    DBREF("DBRef"),
    NULL("Null"),
    UNDEFINED("Undefined"),
    MIN_KEY("MinKey"),
    MAX_KEY("MaxKey"),
    UNKNOWN("Unknown");

    private final String description;

    FieldType(final String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Accepts a description or a constant name, ignoring case. Anything else, null included, is
     * UNKNOWN.
     */
    public static FieldType fromString(final String text) {
        for (FieldType type : values()) {
            if (type.description.equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
