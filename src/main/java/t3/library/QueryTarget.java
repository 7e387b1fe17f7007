package t3.library;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A query as a query store keeps it: its name, the collection it runs on and its pipeline text.
 */
public class QueryTarget {

    private final String name;
    private final String database;
    private final String collection;
    private final String pipeline;

    public QueryTarget(String name, String database, String collection, String pipeline) {
        this.name = name;
        this.database = database;
        this.collection = collection;
        this.pipeline = pipeline;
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

    public String getPipeline() {
        return pipeline;
    }

    /**
     * The same query under another name.
     */
    public QueryTarget withName(String newName) {
        return new QueryTarget(newName, database, collection, pipeline);
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", name);
        map.put("database", database);
        map.put("collection", collection);
        map.put("pipeline", pipeline);
        return map;
    }

    static QueryTarget fromMap(Map map) {
        return new QueryTarget((String) map.get("name"), (String) map.get("database"), (String) map.get("collection"),
                (String) map.get("pipeline"));
    }
}
