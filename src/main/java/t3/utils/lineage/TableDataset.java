package t3.utils.lineage;

import java.util.HashMap;
import java.util.Map;

import t3.sqlnosql.NodeKey;

/**
 * A table of the SQL catalog by its container (schema) and entity (table) bus names; the tag is
 * the name it was found under.
 */
public class TableDataset extends Dataset {
    private final String containerName;
    private final String entityName;
    private final String tag;

    public TableDataset(String name, String containerName, String entityName, String tag) {
        super(name);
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

    public NodeKey getKey() {
        return new NodeKey(containerName, entityName, tag);
    }

    @Override
    Map<String,Object> toMap() {
        Map<String,Object> map = new HashMap<>();
        map.put("type", "table");
        map.put("name", name);
        map.put("genId", containerName);
        map.put("vgId", entityName);
        map.put("tag", tag);
        return map;
    }
}
