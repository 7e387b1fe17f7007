/*
 * Pairs a field's source attribute with its FieldType and saves both as one flat map. The
 * attribute is split into its dataset and attr names, and the type is saved as its enum constant
 * name.
 */
package t3.utils.lineage;

import java.util.HashMap;
import java.util.Map;

import t3.utils.document.FieldType;

/**
 * A field and the source attribute its value comes from.
 */
public class FieldLeaf implements LineageItem {
    private final SourceAttribute source;
    private final FieldType type;

    public FieldLeaf(SourceAttribute source, FieldType type) {
        this.source = source;
        this.type = type;
    }

    public SourceAttribute getSource() {
        return source;
    }

    public FieldType getType() {
        return type;
    }

    @Override
    public Map<String,Object> toMap() {
        Map<String,Object> map = new HashMap<>();
        map.put("kind", "field");
        map.put("dataset", source.getDatasetName());
        map.put("attr", source.getAttrName());
        map.put("type", type.name());
        return map;
    }

    static FieldLeaf fromMap(Map<String,Object> map) {
        // FieldType.valueOf throws IllegalArgumentException for a name that is not a constant, and
        // NullPointerException when "type" is missing.
        return new FieldLeaf(new SourceAttribute((String) map.get("dataset"), (String) map.get("attr")),
                FieldType.valueOf((String) map.get("type")));
    }
}
