package t3.utils.document;

/**
 * A document field: its children are named fields.
 */
public class DiffDocument extends DocumentGroup {

    public DiffDocument(final String name) {
        super(name, FieldType.DOCUMENT);
    }

    public DiffDocument(final FieldNode parent, final String name) {
        super(parent, name, FieldType.DOCUMENT);
    }
}
