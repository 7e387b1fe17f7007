package t3.sqlnosql;

import java.util.ArrayList;
import java.util.List;

import t3.sqlnosql.graph.LineageNodeRef;
import t3.sqlnosql.model.Entity;
import t3.sqlnosql.model.Store;

/**
 * Lookups in the lineage store that fail with a LookupException instead of returning nothing.
 */
public class LineageLookup {
    private LineageLookup() {}

    /**
     * Matches container and entity bus names, ignoring case; the tag is not compared.
     */
    public static Entity findEntity(Store store, NodeKey key) throws LookupException {
        return store.find(null, key.getContainerName(), key.getEntityName(), null).stream().findFirst()
                .orElseThrow(() -> new LookupException("No entity " + key + " in " + store.getName()));
    }

    /**
     * The lineage nodes of every entity with that name, in store order.
     */
    public static List<LineageNodeRef> findByName(Store store, String name) throws LookupException {
        List<LineageNodeRef> nodes = new ArrayList<>();
        for (Entity entity : store.find(null, null, null, name))
            for (LineageNodeRef node : entity.getLineage().getNodes())
                if (!nodes.contains(node))
                    nodes.add(node);

        if (nodes.isEmpty())
            throw new LookupException("No entity named " + name + " in " + store.getName());
        return nodes;
    }
}
