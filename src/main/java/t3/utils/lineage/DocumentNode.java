package t3.utils.lineage;

import java.util.HashMap;
import java.util.Map;

/**
 * A document with the dataset source its fields come from, and one child: normally the map of its
 * fields.
 */
public abstract class DocumentNode implements LineageItem {
    DatasetSource source;
    LineageItem child;

    DocumentNode(DatasetSource source) {
        this.source = source;
    }

    public DatasetSource getSource() {
        return source;
    }

    public LineageItem getChild() {
        return child;
    }

    public void detach() {
        child = null;
    }

    public void setChildren(ChildMap children) {
        child = children;
    }

    /**
     * Null when the child is not a map.
     */
    public ChildMap getChildren() {
        return child instanceof ChildMap ? (ChildMap) child : null;
    }

    @Override
    public Map<String,Object> toMap() {
        Map<String,Object> map = new HashMap<>();
        map.put("kind", this instanceof ArrayLink ? "array" : "lineage");
        map.put("source", source.toMap());
        map.put("child", child != null ? child.toMap() : null);
        return map;
    }
}
