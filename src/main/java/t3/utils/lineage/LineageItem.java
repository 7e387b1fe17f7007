package t3.utils.lineage;

import java.util.Map;

/**
 * A node of a lineage tree: a document node with a source, a map of named children, or a field.
 */
public interface LineageItem {
    Map<String,Object> toMap();

    @SuppressWarnings("unchecked")
    static LineageItem fromMap(Map<String,Object> map) {
        if (map == null)
            return null;

        switch ((String) map.get("kind")) {
            case "map":
                return ChildMap.fromMap(map);
            case "field":
                return FieldLeaf.fromMap(map);
            default:
                DatasetSource source = DatasetSource.fromMap((Map<String,Object>) map.get("source"));
                DocumentNode node = "array".equals(map.get("kind")) ? new ArrayLink(source) : new LineageNode(source);
                node.child = fromMap((Map<String,Object>) map.get("child"));
                return node;
        }
    }
}
