package t3.eldanex.gui.chatGPT.schema;

import java.util.List;

/**
 * The scanned fields of one collection.
 */
public class SchemaEntry {

    private final CollectionKey key;
    private final List<FieldSchema> fields;

    public SchemaEntry(CollectionKey key, List<FieldSchema> fields) {
        this.key = key;
        this.fields = fields;
    }

    public CollectionKey getKey() {
        return key;
    }

    public List<FieldSchema> getFields() {
        return fields;
    }

    public List<FieldSchema> getFieldNodes() {
        return fields;
    }

    /**
     * The names of the fields that are (true) or are not (false) in the prompt.
     */
    public List<String> getFieldNames(boolean included) {
        return fields.stream().filter(f -> f.isIncluded() == included).map(FieldSchema::getFieldName).toList();
    }
}
