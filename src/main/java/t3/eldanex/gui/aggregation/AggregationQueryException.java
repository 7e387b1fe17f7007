/*
 * Checked exception for a failed aggregation query; it keeps the query context and collection
 * name, and its message puts the collection name before the cause's message.
 */
package t3.eldanex.gui.aggregation;

/**
 * Error from an aggregation query on a collection.
 */
public class AggregationQueryException extends Exception {

    public final String   collection;
    final        QueryContext query;

    AggregationQueryException(QueryContext query, String collection, Throwable ex ) {
        super("Aggregation query (collection=" + collection + "): " +
              ex.getMessage(), ex );
        this.query = query;
        this.collection = collection;
    }

    public String getCollection() {
        return collection;
    }
}
