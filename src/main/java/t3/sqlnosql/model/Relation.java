package t3.sqlnosql.model;

import t3.sqlnosql.NodeKey;

/**
 * A foreign key: the source entity's attribute refers to the target entity's attribute. Only the
 * first column pair of a composite key is kept.
 */
public class Relation {
    private final String name;
    private final Entity source;
    private final String sourceAttribute;
    private final Entity target;
    private final String targetAttribute;

    public Relation(String name, Entity source, String sourceAttribute, Entity target, String targetAttribute) {
        this.name = name;
        this.source = source;
        this.sourceAttribute = sourceAttribute;
        this.target = target;
        this.targetAttribute = targetAttribute;
    }

    public String getName() {
        return name;
    }

    public Entity getSource() {
        return source;
    }

    public String getSourceAttribute() {
        return sourceAttribute;
    }

    public Entity getTarget() {
        return target;
    }

    public String getTargetAttribute() {
        return targetAttribute;
    }

    public NodeKey getSourceKey() {
        return source.getKey();
    }

    public NodeKey getTargetKey() {
        return target.getKey();
    }
}
