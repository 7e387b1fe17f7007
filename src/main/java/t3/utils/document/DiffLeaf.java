package t3.utils.document;

import t3.utils.FieldVisitor;

/**
 * The root of a field tree, i.e. one whole document, despite the name. It is its own container,
 * and its name is left out of the qualified names of its fields.
 */
public class DiffLeaf extends DiffDocument {

    /** The path of the field that identifies the document. */
    private final String keyField;

    public DiffLeaf() {
        this("", "_id");
    }

    /**
     * @param name the name shown for the document, e.g. its id or a placeholder text
     * @param keyField the path of the field that identifies the document, e.g. "_id"
     */
    public DiffLeaf(final String name, final String keyField) {
        super(name);
        this.keyField = keyField;
        this.container = this;
    }

    @Override
    public boolean isRootContainer() {
        return true;
    }

    /** The first field, or null for an empty document. */
    public Object getHead() {
        return this.children.isEmpty() ? null : this.children.get(0);
    }

    /** The last field, or null for an empty document. */
    public Object getLast() {
        return this.children.isEmpty() ? null : this.children.get(this.children.size() - 1);
    }

    public Object acceptVisitor(final FieldVisitor visitor) {
        return visitor.visit(this);
    }

    public String getCurrentPath() {
        return this.keyField;
    }
}
