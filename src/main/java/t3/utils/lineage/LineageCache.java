/*
 * Memoizes lineage lookups made through LineageLookup against one Store: node lineage and flat
 * relation lists per NodeKey, and node lists per collection name. Each getter first calls its load
 * method and then reads the map, so a load that throws leaves nothing to read. Failed node and
 * name lookups are kept in error maps. The node and name loads hold their map's lock, so lookups
 * of one kind run one at a time.
 */
package t3.utils.lineage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.sqlnosql.LineageLookup;
import t3.sqlnosql.LookupException;
import t3.sqlnosql.NodeKey;
import t3.sqlnosql.graph.LineageNodeRef;
import t3.sqlnosql.graph.NodeLineage;
import t3.sqlnosql.model.Entity;
import t3.sqlnosql.model.Relation;
import t3.sqlnosql.model.Store;

/**
 * Caches lineage lookups per node and per name, remembering failed lookups.
 */
public class LineageCache {
    private final Store store;
    private final Map<NodeKey,NodeLineage> nodeCache ;
    private final Map<NodeKey, List<LineageEntry>> flatCache ;
    /**
     * Errors are recorded here but loadNode never checks them, so a failed node lookup is
     * attempted again on the next call.
     */
    private final Map<NodeKey, LookupException> nodeErrors ;
    private final Map<String, List<LineageNodeRef>> nameCache ;
    /**
     * Unlike node errors, these block retries: loadByName rethrows the stored exception.
     */
    private final Map<String,LookupException> nameErrors ;

    public LineageCache(Store store) {
        nodeCache = new ConcurrentHashMap<>();
        this.store = store;
        flatCache = new ConcurrentHashMap<>();
        nodeErrors = new ConcurrentHashMap<>();
        nameCache = new ConcurrentHashMap<>();
        nameErrors = new ConcurrentHashMap<>();
    }

    /**
     * Tables are resolved by node key and collection nodes by collection name, and placeholders
     * give an empty list. Any other dataset kind throws UnsupportedOperationException.
     */
    public List<LineageNodeRef> lineageOf(Dataset dataset) {
        if (dataset instanceof TableDataset) {
            return nodeChildren(((TableDataset) dataset).getKey());
        }
        else if (dataset instanceof CollectionNode)
            return lineageByName(((CollectionNode) dataset).getCollectionName());
        else if (dataset instanceof PlaceholderDataset)
                return Collections.emptyList();
        else
            throw new UnsupportedOperationException("Not implemented yet");
    }
    /**
     * Returns the cached lineage's nodes, whereas childrenOf returns its children.
     */
    public List<LineageNodeRef> nodeChildren(NodeKey key) throws LookupException {
        loadNode(key);
        return nodeCache.get(key).getNodes();
    }

    public List<LineageNodeRef> lineageByName(String name) throws LookupException {
        loadByName(name);
        return nameCache.get(name);
    }

    public List<String> namesOf(Dataset dataset) {
        return toNames(lineageOf(dataset));
    }

    public List<String> namesOf(NodeKey key) {
        return toNames(nodeChildren(key));
    }

    private List<String> toNames(List<LineageNodeRef> lineage) {
        return lineage.stream().map(LineageNodeRef::getName).collect(Collectors.toList());
    }

    public List<LineageEntry> flatLineage(NodeKey key) {
        loadFlat(key);
        return flatCache.get(key);
    }

    List<LineageNodeRef> childrenOf(NodeKey key) {
        return nodeOf(key).getChildren();
    }

    private NodeLineage nodeOf(NodeKey key) {
        loadNode(key);
        return nodeCache.get(key);
    }

    /**
     * LookupException is unchecked, so after being recorded it propagates to the caller. A
     * successful result is stored once and never refreshed.
     */
    public void loadNode(NodeKey key) {
        synchronized (nodeCache) {
            if(!nodeCache.containsKey(key))
                try {
                    nodeCache.put(key, LineageLookup.findEntity(store, key).getLineage());
                }
                catch (LookupException e) {
                    nodeErrors.put(key, e);
                    throw e;
                }
        }
    }

    /**
     * Failures are logged and cached as an empty list, so the entity is not looked up again and
     * looks the same as one with no relations.
     */
    void loadFlat(NodeKey key) throws LookupException {
        flatCache.computeIfAbsent(key, nodeKey -> {
            try {
                Entity entity = LineageLookup.findEntity(store, key);
                List<Relation> relations = new ArrayList<>();
                relations.addAll(entity.getOutgoingRelations());
                relations.addAll(entity.getIncomingRelations());

                // Naming each relation's endpoints goes through nodeChildren, so a node lookup
                // failure there is also caught below and caches an empty list.
                return buildLineage(relations);
            } catch (LookupException e) {
                Logger.error(e);
                return Collections.emptyList();
            }
        });
    }

    public void loadByName(String name) {
        synchronized (nameCache) {
            // a failure from an earlier lookup is rethrown instead of retried
            if (isNameFailed(name))
                throw nameErrors.get(name);

            if (!nameCache.containsKey(name))
                try {
                    nameCache.put(name, LineageLookup.findByName(store, name));
                }
                catch (LookupException e) {
                    nameErrors.put(name, e);
                    throw e;
                }
        }
    }

    /**
     * Adds one entry per relation in the given order, each carrying the lineage names of its
     * source and target keys.
     */
    private List<LineageEntry> buildLineage(List<Relation> relations) {
        List<LineageEntry> lineage = new ArrayList<>();
        for (Relation relation : relations)
            lineage.add(new LineageEntry(relation, namesOf(relation.getSourceKey()), namesOf(relation.getTargetKey())));

        return lineage;
    }
    /**
     * hasNameCached and hasNameLoaded test the same map.
     */
    public boolean hasNameCached(String name) {
        return nameCache.containsKey(name);
    }
    public boolean isNodeCached(NodeKey key) {
        return nodeCache.containsKey(key);
    }
    public boolean isFlatCached(NodeKey key) {
        return flatCache.containsKey(key);
    }
    public boolean hasNameLoaded(String name) {
        return nameCache.containsKey(name);
    }
    public boolean hasNodeError(NodeKey key) {
        return nodeErrors.containsKey(key);
    }
    public boolean hasNameError(String name) {
        return nameErrors.containsKey(name);
    }
    /**
     * True only when an error was recorded and no lineage is cached for the key.
     */
    public boolean isNodeFailed(NodeKey key) {
        return !isNodeCached(key) && hasNodeError(key);
    }
    public boolean isNameFailed(String name) {
        return !hasNameLoaded(name) && hasNameError(name);
    }
}
