package t3.utils.export;

import java.util.List;
import java.util.Map;

import t3.utils.document.FieldNode;
import t3.utils.export.schema.SchemaSampler;

/**
 * Column types for sampled fields.
 */
public final class SqlColumnMapping {

    private SqlColumnMapping() {
    }

    /**
     * The types a sampled field held, each with its share of the field's values; empty for a node
     * the sampler did not count.
     */
    public static List<Map.Entry<String, Double>> getWeightedTypes(FieldNode node) {
        Map<String, Double> counts = (Map<String, Double>) node.getAttachment(SchemaSampler.class).orElse(Map.of());
        double total = counts.values().stream().mapToDouble(Double::doubleValue).sum();
        return counts.entrySet().stream().map(e -> Map.entry(e.getKey(), e.getValue() / total)).toList();
    }
}
