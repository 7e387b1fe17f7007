package t3.eldanex.gui.aggregation;

import java.util.LinkedHashMap;
import java.util.Map;

import t3.utils.persist.PersistedValue;

/**
 * The saved form of a stage: named fields in the order they were set. Values are the plain
 * types a settings file keeps (numbers, strings, booleans).
 */
public class SavedStage implements PersistedValue {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public SavedStage() {
    }

    /**
     * Rebuilds the document from the map written by {@link #toMap()}. A JSON reader gives every
     * number as a double, so whole numbers are turned back into Integer.
     */
    public SavedStage(Map<String, Object> map) {
        map.forEach((key, value) -> {
            if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
                value = ((Double) value).intValue();
            }
            fields.put(key, value);
        });
    }

    /**
     * Null when the field is absent.
     */
    public Object getField(String name) {
        return fields.get(name);
    }

    public Object getFieldOrDefault(String name, Object defaultValue) {
        return fields.getOrDefault(name, defaultValue);
    }

    public void setField(String name, Object value) {
        fields.put(name, value);
    }

    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(fields);
    }
}
