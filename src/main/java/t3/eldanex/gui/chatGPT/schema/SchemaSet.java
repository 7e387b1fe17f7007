/*
 * Holds the scanned collection schemas as a list of entries and turns them into prompt text of the
 * included fields, a per-collection map of included names, or a plain nested map of strings,
 * booleans and lists for saving. The list is kept as passed in, and include choices live in the
 * FieldSchema objects. Changes made through getEntries or setFieldSelection therefore reach every
 * holder of those objects, which copy avoids by building new ones.
 */
package t3.eldanex.gui.chatGPT.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The scanned schemas a prompt is built with, one entry per collection; saved with the AI
 * Helper's state as a map.
 */
public class SchemaSet {

    private final List<SchemaEntry> entries;

    public SchemaSet(List<SchemaEntry> entries) {
        this.entries = entries;
    }

    public List<SchemaEntry> getEntries() {
        return entries;
    }

    /**
     * A copy whose include choices can change without touching this set.
     */
    public SchemaSet copy() {
        // Round-trips through the saved map, so the new set gets its own SchemaEntry and
        // FieldSchema objects.
        return fromMap(toMap());
    }

    /**
     * The included field names per collection.
     */
    public Map<CollectionKey, List<String>> getFieldSelection() {
        Map<CollectionKey, List<String>> selection = new HashMap<>();
        entries.forEach(e -> selection.put(e.getKey(), e.getFieldNames(true)));
        return selection;
    }

    public void setFieldSelection(Map<CollectionKey, List<String>> selection) {
        for (SchemaEntry entry : entries) {
            List<String> names = selection.get(entry.getKey());
            // Collections missing from the selection keep their choices. In a listed one, a field
            // is included only if its name appears, so an empty list excludes every field.
            if (names != null) entry.getFields().forEach(f -> f.setIncluded(names.contains(f.getFieldName())));
        }
    }

    /**
     * The included fields of each collection as prompt text.
     */
    public String toPromptContext() {
        StringBuilder sb = new StringBuilder();
        for (SchemaEntry entry : entries) {
            // Each collection gets its header even when none of its fields is included.
            sb.append("\n\nSchema for the collection '").append(entry.getKey().getCollectionName()).append("':");
            for (FieldSchema field : entry.getFields()) {
                if (field.isIncluded()) sb.append("\n- ").append(field.getFieldName()).append(": ").append(field.getType());
            }
        }
        return sb.toString();
    }

    public String toText() {
        return toPromptContext();
    }

    public Map<String, Object> toMap() {
        List<Map<String, Object>> saved = new ArrayList<>();
        for (SchemaEntry entry : entries) {
            CollectionKey key = entry.getKey();
            List<Map<String, Object>> fields = new ArrayList<>();
            for (FieldSchema f : entry.getFields()) {
                // Map.of rejects null values, so a field whose name or type is null makes this
                // call throw.
                fields.add(Map.of("name", f.getFieldName(), "type", f.getType(), "included", f.isIncluded()));
            }
            saved.add(Map.of("connectionId", key.connectionId().toString(), "connectionName", key.connectionName(),
                    "databaseName", key.databaseName(), "collectionName", key.collectionName(), "fields", fields));
        }
        return Map.of("entries", saved);
    }

    public static SchemaSet fromMap(Map map) {
        List<SchemaEntry> entries = new ArrayList<>();
        for (Object o : (List) map.getOrDefault("entries", List.of())) {
            Map entry = (Map) o;
            List<FieldSchema> fields = new ArrayList<>();
            for (Object f : (List) entry.get("fields")) {
                Map field = (Map) f;
                FieldSchema schema = new FieldSchema((String) field.get("name"), (String) field.get("type"));
                // A missing or non-Boolean value counts as included, and only an explicit false
                // excludes the field, matching the default of FieldSchema.
                schema.setIncluded(!Boolean.FALSE.equals(field.get("included")));
                fields.add(schema);
            }
            entries.add(new SchemaEntry(new CollectionKey(UUID.fromString((String) entry.get("connectionId")),
                    (String) entry.get("connectionName"), (String) entry.get("databaseName"),
                    (String) entry.get("collectionName")), fields));
        }
        return new SchemaSet(entries);
    }
}
