package t3.sqlnosql;

import java.util.Locale;
import java.util.Objects;

/**
 * Identifies a node of the lineage store: the container (SQL schema) and entity (table) bus names,
 * plus the tag the node is shown under.
 */
public class NodeKey {
    private final String genId;
    private final String vgId;
    private final String tag;

    public NodeKey(String genId, String vgId, String tag) {
        this.genId = genId;
        this.vgId = vgId;
        this.tag = tag;
    }

    public String getGenId() {
        return genId;
    }

    public String getVgId() {
        return vgId;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Bus names are case-insensitive, so keys are compared in lower case; the tag keeps its case.
     */
    public NodeKey normalized() {
        return new NodeKey(lower(genId), lower(vgId), tag);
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
        return Objects.equals(genId, other.genId) && Objects.equals(vgId, other.vgId) && Objects.equals(tag, other.tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(genId, vgId, tag);
    }

    @Override
    public String toString() {
        return genId + "." + vgId;
    }
}
