package t3.utils.document;

/**
 * An array field: its elements are ordered by position and keep whatever names they were given.
 */
public class DiffArray extends DocumentGroup {

    public DiffArray(final String name) {
        super(name, FieldType.ARRAY);
    }

    public void addElement(final FieldNode element) {
        addChild(element);
    }

    /**
     * The element at this position, or null when the index is out of range.
     */
    public FieldNode getElement(final int index) {
        return index >= 0 && index < this.children.size() ? this.children.get(index) : null;
    }

    /**
     * Path steps such as "items.0" give the index as text; text that is not a number gives null.
     */
    public FieldNode getElement(final String name) {
        try {
            return getElement(Integer.parseInt(name));
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
