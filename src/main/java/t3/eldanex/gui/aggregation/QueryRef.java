package t3.eldanex.gui.aggregation;

/**
 * A named aggregation query: the pipeline text of an editor and the collection it runs on.
 */
public class QueryRef {

    private static final QueryRef DEFAULT = new QueryRef("Untitled query", null, null, "[]");

    private final String name;
    private final String database;
    private final String collection;
    private final String pipeline;

    public QueryRef(String name, String database, String collection, String pipeline) {
        this.name = name;
        this.database = database;
        this.collection = collection;
        this.pipeline = pipeline;
    }

    /**
     * The query a new editor holds: no stages and the name queries get until the user names them.
     */
    public static QueryRef getDefault() {
        return DEFAULT;
    }

    /**
     * Null while the query has not been named.
     */
    public String getName() {
        return name;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    /**
     * The stages as a JSON array, e.g. {@code [{"$match": {"status": "A"}}]}.
     */
    public String getPipeline() {
        return pipeline;
    }
}
