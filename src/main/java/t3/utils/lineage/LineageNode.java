package t3.utils.lineage;

import java.util.Map;

/**
 * The root of a lineage tree: the collection's document.
 */
public class LineageNode extends DocumentNode {
    public LineageNode(DatasetSource source) {
        super(source);
    }

    public static LineageNode fromMap(Map<String,Object> map) {
        return (LineageNode) LineageItem.fromMap(map);
    }
}
