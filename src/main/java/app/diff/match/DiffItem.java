package app.diff.match;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import t3.utils.document.DiffStatus;

/**
 * One row of the match results: the values of the match fields that some documents share, with
 * the compared pairs of those documents as child items.
 */
public class DiffItem {

    private final Map<String, Object> fieldValues;
    private final List childItems = new ArrayList();
    private DiffStatus status;

    /**
     * @param fieldValues the value of each match field, by field name
     */
    public DiffItem(Map<String, Object> fieldValues) {
        this.fieldValues = fieldValues;
    }

    public Object getFieldValue(String fieldName) {
        return fieldValues.get(fieldName);
    }

    public List getChildItems() {
        return childItems;
    }

    /** IDENTICAL when every pair is, SOURCE_ONLY or TARGET_ONLY when every pair is, else DIFFERING. */
    public DiffStatus getStatus() {
        return status;
    }

    public void setStatus(DiffStatus status) {
        this.status = status;
    }
}
