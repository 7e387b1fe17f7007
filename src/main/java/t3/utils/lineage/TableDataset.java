package t3.utils.lineage;

import java.util.HashMap;
import java.util.Map;

import t3.sqlnosql.NodeKey;

/**
 * A table of the SQL catalog: genId and vgId are its container (schema) and entity (table) bus
 * names, the tag the name it was found under.
 */
public class TableDataset extends Dataset {
    private final String genId;
    private final String vgId;
    private final String tag;

    public TableDataset(String name, String genId, String vgId, String tag) {
        super(name);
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

    public NodeKey getKey() {
        return new NodeKey(genId, vgId, tag);
    }

    @Override
    Map<String,Object> toMap() {
        Map<String,Object> map = new HashMap<>();
        map.put("type", "table");
        map.put("name", name);
        map.put("genId", genId);
        map.put("vgId", vgId);
        map.put("tag", tag);
        return map;
    }
}
