/*
 * Keeps a document's fields in a LinkedHashMap keyed by field name. Putting an existing name
 * replaces its item without moving it, so keys, entries and toMap all keep insertion order. toMap
 * and fromMap turn the map, with its name and alias, into nested plain maps and back, and hand
 * each child to LineageItem.
 */
package t3.utils.lineage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.util.Pair;

/**
 * The fields of a document by name, in the order they were added.
 */
public class ChildMap implements LineageItem {
    private final Map<String,LineageItem> children = new LinkedHashMap<>();
    private String name;
    private String alias;

    public void put(String field, LineageItem item) {
        children.put(field, item);
    }

    public LineageItem get(String field) {
        return children.get(field);
    }

    public void remove(String field) {
        children.remove(field);
    }

    /**
     * A copy, so callers may remove fields while they walk the keys.
     */
    public Set<String> keys() {
        return new LinkedHashSet<>(children.keySet());
    }

    /**
     * The pairs are built fresh, so the list can change without touching the map, but the items in
     * it are shared.
     */
    public List<Pair<String,LineageItem>> entries() {
        List<Pair<String,LineageItem>> entries = new ArrayList<>();
        children.forEach((field, item) -> entries.add(new Pair<>(field, item)));
        return entries;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Each field is saved as a {key, value} entry in a list rather than as a map key, so the field
     * order survives even though the outer maps are HashMaps.
     */
    @Override
    public Map<String,Object> toMap() {
        List<Map<String,Object>> entries = new ArrayList<>();
        children.forEach((field, item) -> {
            Map<String,Object> entry = new HashMap<>();
            entry.put("key", field);
            entry.put("value", item.toMap());
            entries.add(entry);
        });

        Map<String,Object> map = new HashMap<>();
        map.put("kind", "map");
        map.put("name", name);
        map.put("alias", alias);
        map.put("entries", entries);
        return map;
    }

    @SuppressWarnings("unchecked")
    static ChildMap fromMap(Map<String,Object> map) {
        ChildMap children = new ChildMap();
        children.name = (String) map.get("name");
        children.alias = (String) map.get("alias");
        // Expects the "entries" list that toMap writes. Each value is rebuilt through
        // LineageItem.fromMap, which gives null for a null value.
        for (Map<String,Object> entry : (List<Map<String,Object>>) map.get("entries"))
            children.put((String) entry.get("key"), LineageItem.fromMap((Map<String,Object>) entry.get("value")));
        return children;
    }
}
