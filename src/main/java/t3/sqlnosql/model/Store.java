package t3.sqlnosql.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The catalog of one SQL source: its tables as entities and its foreign keys as relations.
 */
public class Store {
    private final String guid;
    private final String name;
    private final List<Entity> entities = new ArrayList<>();

    public Store(String guid, String name) {
        this.guid = guid;
        this.name = name;
    }

    /**
     * Identifies the source in collection schemas (their lineageSourceGUID).
     */
    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public Entity addEntity(String containerName, String entityName) {
        Entity entity = new Entity(containerName, entityName);
        entities.add(entity);
        return entity;
    }

    public void addRelation(Relation relation) {
        relation.getSource().getOutgoingRelations().add(relation);
        relation.getTarget().getIncomingRelations().add(relation);
    }

    /**
     * Null criteria match anything; names are compared ignoring case. A source GUID other than
     * this store's matches nothing.
     */
    public Collection<Entity> find(String sourceGuid, String containerName, String entityName, String name) {
        if (sourceGuid != null && !sourceGuid.equals(guid))
            return new ArrayList<>();

        return entities.stream()
                .filter(e -> containerName == null || containerName.equalsIgnoreCase(e.getContainerName()))
                .filter(e -> entityName == null || entityName.equalsIgnoreCase(e.getEntityName()))
                .filter(e -> name == null || name.equalsIgnoreCase(e.getName()))
                .collect(Collectors.toList());
    }
}
