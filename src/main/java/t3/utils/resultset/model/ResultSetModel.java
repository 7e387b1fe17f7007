package t3.utils.resultset.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bson.Document;

/**
 * Documents already read from the server for a result, e.g. the first page of an aggregation's
 * output or the document holding its total count.
 */
public class ResultSetModel {

    private final List<Document> documents;

    public ResultSetModel(List<Document> documents) {
        this.documents = Collections.unmodifiableList(new ArrayList<>(documents));
    }

    public List<Document> getDocuments() {
        return documents;
    }

    public int size() {
        return documents.size();
    }

    /**
     * The whole-number value of a field of the first document, or -1 when there is none, e.g. the
     * count of a {@code $count} stage.
     */
    public long getLong(String field) {
        if (documents.isEmpty() || !(documents.get(0).get(field) instanceof Number)) {
            return -1;
        }
        return ((Number) documents.get(0).get(field)).longValue();
    }
}
