/*
 * Refers to one lineage node; equality and hash go by its NodeKey alone, so the display name plays
 * no part, which Entity.getLineage relies on when it skips children already listed.
 */
package t3.sqlnosql.graph;

import java.util.Objects;

import t3.sqlnosql.NodeKey;

/**
 * A node of a lineage, named by its qualified table name.
 */
public class LineageNodeRef {
    private final NodeKey key;
    private final String name;

    public LineageNodeRef(NodeKey key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LineageNodeRef && ((LineageNodeRef) o).key.equals(key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }
}
