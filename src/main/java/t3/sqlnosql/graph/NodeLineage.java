package t3.sqlnosql.graph;

import java.util.List;

/**
 * The lineage of one node: the nodes it is built from, itself first, and the nodes built from it.
 */
public class NodeLineage {
    private final List<LineageNodeRef> nodes;
    private final List<LineageNodeRef> children;

    public NodeLineage(List<LineageNodeRef> nodes, List<LineageNodeRef> children) {
        this.nodes = nodes;
        this.children = children;
    }

    public List<LineageNodeRef> getNodes() {
        return nodes;
    }

    public List<LineageNodeRef> getChildren() {
        return children;
    }
}
