package t3.sqlnosql.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import t3.sqlnosql.NodeKey;
import t3.sqlnosql.graph.LineageNodeRef;
import t3.sqlnosql.graph.NodeLineage;

/**
 * A table of the SQL catalog: its container (schema) and entity (table) bus names, its columns and
 * the foreign keys leaving and reaching it.
 */
public class Entity {
    private final String containerName;
    private final String entityName;
    private final List<Attribute> attributes = new ArrayList<>();
    private final List<Relation> outgoingRelations = new ArrayList<>();
    private final List<Relation> incomingRelations = new ArrayList<>();

    Entity(String containerName, String entityName) {
        this.containerName = containerName;
        this.entityName = entityName;
    }

    public String getContainerName() {
        return containerName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getName() {
        return entityName;
    }

    public NodeKey getKey() {
        return new NodeKey(containerName, entityName, getName()).normalized();
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public List<Relation> getOutgoingRelations() {
        return outgoingRelations;
    }

    public List<Relation> getIncomingRelations() {
        return incomingRelations;
    }

    /**
     * The nodes are this entity followed by every entity its rows depend on through foreign keys,
     * nearest first; the children are the entities whose foreign keys refer to this one.
     */
    public NodeLineage getLineage() {
        List<Entity> upstream = new ArrayList<>();
        Deque<Entity> queue = new ArrayDeque<>();
        queue.add(this);
        while (!queue.isEmpty()) {
            Entity entity = queue.poll();
            if (upstream.contains(entity))
                continue;
            upstream.add(entity);
            for (Relation relation : entity.outgoingRelations)
                queue.add(relation.getTarget());
        }

        List<LineageNodeRef> nodes = new ArrayList<>();
        for (Entity entity : upstream)
            nodes.add(entity.toRef());

        List<LineageNodeRef> children = new ArrayList<>();
        for (Relation relation : incomingRelations)
            if (!children.contains(relation.getSource().toRef()))
                children.add(relation.getSource().toRef());

        return new NodeLineage(nodes, children);
    }

    private LineageNodeRef toRef() {
        return new LineageNodeRef(getKey(), containerName + "." + entityName);
    }
}
