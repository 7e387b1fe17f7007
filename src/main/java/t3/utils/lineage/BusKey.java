/*
 * Builds one lower-cased container and entity name pair, then checks catalog entities and table
 * datasets against it. It does this by making a second key from their names and comparing the two
 * with equals, so both sides are lower-cased the same way first.
 */
package t3.utils.lineage;

import java.util.Locale;
import java.util.Objects;

import t3.sqlnosql.model.Entity;

/**
 * The container and entity bus names a schema property's source points at. Bus names are
 * case-insensitive, so they are kept in lower case, as normalized node keys are.
 */
class BusKey {
    /**
     * Both names are null here, so isEmpty is true. EMPTY also equals any key built from two
     * nulls.
     */
    static final BusKey EMPTY = new BusKey(null, null);

    private final String containerName;
    private final String entityName;

    BusKey(String containerName, String entityName) {
        // Locale.ROOT keeps the lower-casing the same whatever the default locale is. Under a
        // Turkish locale, for example, "ID" would lower-case to a dotless i and stop matching.
        this.containerName = containerName == null ? null : containerName.toLowerCase(Locale.ROOT);
        this.entityName = entityName == null ? null : entityName.toLowerCase(Locale.ROOT);
    }

    BusKey(TableDataset dataset) {
        this(dataset.getContainerName(), dataset.getEntityName());
    }

    boolean isEmpty() {
        return containerName == null && entityName == null;
    }

    String getContainerName() {
        return containerName;
    }

    String getEntityName() {
        return entityName;
    }

    boolean matchesEntity(Entity entity) {
        return equals(new BusKey(entity.getContainerName(), entity.getEntityName()));
    }

    boolean matchesDataset(TableDataset dataset) {
        return equals(new BusKey(dataset));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BusKey))
            return false;
        BusKey other = (BusKey) o;
        return Objects.equals(containerName, other.containerName) && Objects.equals(entityName, other.entityName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(containerName, entityName);
    }
}
