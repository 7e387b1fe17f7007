package t3.utils.lineage;

/**
 * An array field whose elements come from a dataset of their own, linked to the parent's.
 */
public class ArrayLink extends DocumentNode {
    public ArrayLink(DatasetSource source) {
        super(source);
    }
}
