package t3.utils.query.model;

import org.bson.BsonDocument;

/**
 * A find query read from shell code: collection, filter text, and the projection, sort, skip and
 * limit given with it (0 for skip and limit not given).
 */
public class ParsedQuery {

    private final String collectionName;
    private final String filter;
    private final BsonDocument projection;
    private final BsonDocument sort;
    private final int skip;
    private final int limit;

    public ParsedQuery(String collectionName, String filter, BsonDocument projection, BsonDocument sort, int skip, int limit) {
        this.collectionName = collectionName;
        this.filter = filter;
        this.projection = projection;
        this.sort = sort;
        this.skip = skip;
        this.limit = limit;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getFilter() {
        return filter;
    }

    public boolean hasProjection() {
        return projection != null && !projection.isEmpty();
    }

    public BsonDocument getProjection() {
        return projection;
    }

    public boolean hasSort() {
        return sort != null && !sort.isEmpty();
    }

    public BsonDocument getSort() {
        return sort;
    }

    public int getSkip() {
        return skip;
    }

    public int getLimit() {
        return limit;
    }
}
