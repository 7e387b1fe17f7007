package t3.eldanex.gui.aggregation;

import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;

/**
 * The aggregation that was run: where, and with which stages. Its text is the shell command that
 * runs the same aggregation, for messages and the log.
 */
public class QueryContext {

    final String database;
    final String collection;
    final List<Document> pipeline;

    QueryContext(String database, String collection, List<Document> pipeline) {
        this.database = database;
        this.collection = collection;
        this.pipeline = pipeline;
    }

    @Override
    public String toString() {
        return "db.getSiblingDB(\"" + database + "\")." + collection + ".aggregate(["
                + pipeline.stream().map(Document::toJson).collect(Collectors.joining(", ")) + "])";
    }
}
