package app.diff.match;

/**
 * Where one side of a comparison reads its documents: a collection and a filter in shell syntax.
 */
public class QuerySpec {

    private final String databaseName;
    private final String collectionName;
    private final String filterQuery;

    public QuerySpec(String databaseName, String collectionName, String filterQuery) {
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.filterQuery = filterQuery;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getFilterQuery() {
        return filterQuery;
    }

    @Override
    public String toString() {
        return databaseName + "." + collectionName;
    }
}
