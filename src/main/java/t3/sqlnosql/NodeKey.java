package t3.sqlnosql;

import java.util.Locale;
import java.util.Objects;

/**
 * Identifies a node of the lineage store: the container (SQL schema) and entity (table) bus names,
 * plus the tag the node is shown under.
 */
public class NodeKey {
    private final String containerName;
    private final String entityName;
    private final String tag;

    public NodeKey(String containerName, String entityName, String tag) {
        this.containerName = containerName;
        this.entityName = entityName;
        this.tag = tag;
    }

    public String getContainerName() {
        return containerName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Bus names are case-insensitive, so keys are compared in lower case; the tag keeps its case.
     */
    public NodeKey normalized() {
        return new NodeKey(lower(containerName), lower(entityName), tag);
    }

    private static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof NodeKey))
            return false;
        NodeKey other = (NodeKey) o;
        return Objects.equals(containerName, other.containerName) && Objects.equals(entityName, other.entityName) && Objects.equals(tag, other.tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(containerName, entityName, tag);
    }

    @Override
    public String toString() {
        return containerName + "." + entityName;
    }
}
