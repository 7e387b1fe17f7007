package t3.library;

import t3.eldanex.gui.aggregation.QueryRef;

/**
 * Turns the queries of editors into what the query stores keep.
 */
public final class QueryTargets {

    private QueryTargets() {
    }

    public static QueryTarget toTarget(QueryRef ref) {
        return new QueryTarget(ref.getName(), ref.getDatabase(), ref.getCollection(), ref.getPipeline());
    }
}
