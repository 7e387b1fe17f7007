package t3.utils.export.schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bson.BsonType;
import org.bson.Document;

import com.mongodb.client.model.Sorts;

import t3.utils.document.DiffDocument;
import t3.utils.document.DocumentGroup;
import t3.utils.document.DocumentTree;
import t3.utils.document.FieldNode;
import t3.utils.sample.model.plan.ScanPlan;

/**
 * Reads the newest documents of a collection in the background and builds the tree of their
 * fields; each field node counts, as an attachment under this class, how often each BSON type
 * appeared in it.
 */
public class SchemaSampler {

    /**
     * Completes when the tree has been handed to the callback; a failure goes to onError and fails
     * the future.
     */
    public CompletableFuture<Void> sample(ScanPlan plan, SampleCallback callback, Consumer onError) {
        return CompletableFuture.runAsync(() -> {
            try {
                DocumentTree root = new DocumentTree();
                long count = 0;
                for (Document document : plan.connection().getDatabase(plan.database()).getCollection(plan.collection())
                        .find().sort(Sorts.descending("_id")).limit(plan.sampleSize())) {
                    addFields(root, document);
                    count++;
                }
                callback.accept(root, 1.0, count);
            } catch (RuntimeException e) {
                onError.accept(e);
            }
        });
    }

    private static void addFields(DocumentGroup parent, Map<String, Object> document) {
        for (Map.Entry<String, Object> field : document.entrySet()) {
            FieldNode node = parent.getChild(field.getKey());
            if (node == null) {
                node = new DiffDocument(parent, field.getKey());
                parent.addChild(node);
            }
            Map<String, Double> types = (Map<String, Double>) node.getOrCreateAttachment(SchemaSampler.class, HashMap::new);
            types.merge(typeName(field.getValue()), 1.0, Double::sum);
            if (field.getValue() instanceof Document nested) addFields((DocumentGroup) node, nested);
        }
    }

    private static String typeName(Object value) {
        if (value == null) return BsonType.NULL.name();
        if (value instanceof Document) return BsonType.DOCUMENT.name();
        if (value instanceof List) return BsonType.ARRAY.name();
        return value.getClass().getSimpleName();
    }
}
