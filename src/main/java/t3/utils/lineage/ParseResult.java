package t3.utils.lineage;

/**
 * The lineage tree of one collection schema, with the database and collection it names.
 */
public class ParseResult {
    private final LineageTree tree;
    private final String database;
    private final String collection;

    ParseResult(LineageTree tree, String database, String collection) {
        this.tree = tree;
        this.database = database;
        this.collection = collection;
    }

    public LineageTree getTree() {
        return tree;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }
}
