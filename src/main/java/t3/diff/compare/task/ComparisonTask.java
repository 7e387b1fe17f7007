package t3.diff.compare.task;

import app.diff.match.QuerySpec;
import t3.utils.document.DiffStatus;

/**
 * One document pair to compare: the _id of the document on each side (null where a side has no
 * document for the match), where each side is read from, and the outcome once compared.
 */
public class ComparisonTask {

    private final Object sourceId;
    private final Object targetId;
    private final QuerySpec sourceQuery;
    private final QuerySpec targetQuery;
    private DiffStatus status;

    public ComparisonTask(Object sourceId, QuerySpec sourceQuery, Object targetId, QuerySpec targetQuery) {
        this.sourceId = sourceId;
        this.sourceQuery = sourceQuery;
        this.targetId = targetId;
        this.targetQuery = targetQuery;
    }

    public Object getSourceId() {
        return sourceId;
    }

    public QuerySpec getSourceQuery() {
        return sourceQuery;
    }

    public Object getTargetId() {
        return targetId;
    }

    public QuerySpec getTargetQuery() {
        return targetQuery;
    }

    /** IDENTICAL, DIFFERING, SOURCE_ONLY or TARGET_ONLY; null before the pair is compared. */
    public DiffStatus getStatus() {
        return status;
    }

    public void setStatus(DiffStatus status) {
        this.status = status;
    }
}
