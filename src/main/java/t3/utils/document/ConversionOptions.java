package t3.utils.document;

/**
 * Settings for turning flat imported field names into documents: whether dotted names nest
 * ("a.b" becomes field b of document a) and how numeric segments become arrays.
 */
public class ConversionOptions {

    private final boolean nestedPaths;
    private final IndexMode indexMode;

    public ConversionOptions(final boolean nestedPaths, final IndexMode indexMode) {
        this.nestedPaths = nestedPaths;
        this.indexMode = indexMode;
    }

    public boolean isNestedPaths() {
        return this.nestedPaths;
    }

    public IndexMode getIndexMode() {
        return this.indexMode;
    }
}
