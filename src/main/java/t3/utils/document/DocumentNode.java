package t3.utils.document;

/**
 * A top-level document identified by the value of its key field, such as a server operation
 * keyed by "opid" or a stored document keyed by "_id".
 */
public class DocumentNode extends DiffLeaf {

    public DocumentNode(final String name, final String keyField) {
        super(name, keyField);
    }

    /**
     * Inserts the child at this position among the fields.
     */
    public void insert(final int index, final FieldNode child) {
        this.children.add(index, child);
        attach(child);
    }

    /** The value of the key field, or null when the document has none. */
    public Object getKey() {
        return resolveValue(getCurrentPath());
    }

    /** The value of the named field, or null when it is absent. */
    public Object getField(final String name) {
        final FieldNode child = getChild(name);
        return child == null ? null : child.getValue();
    }
}
