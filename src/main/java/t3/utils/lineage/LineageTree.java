/*
 * Holds a lineage tree whose root LineageNode's source holds the root dataset. Document nodes
 * carry a DatasetSource and one child, child maps name children by field, and leaves name a
 * dataset and attribute. Leaves, and the parent names of sources and field references, refer to
 * datasets by name, so renaming and pruning rewrite or scan those strings. Most operations run
 * over getAllNodes, a pre-order list of every item. The tree round-trips through a versioned map
 * form, which prunableDatasets uses to work on a copy.
 */
package t3.utils.lineage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.commons.math3.util.Pair;

import t3.utils.ItemFilter;

public class LineageTree {
    /**
     * Written by toMap; fromMap accepts only this value.
     */
    private static final int VERSION = 1;

    final LineageNode root;

    /**
     * A new tree has just the root, holding the given dataset and an empty child map.
     */
    public LineageTree(Dataset dataset) {
        root = new LineageNode(new DatasetSource(dataset));
        root.setChildren(new ChildMap());
    }

    private LineageTree(LineageNode root) {
        Validate.notNull(root);
        this.root = root;
    }

    public LineageNode getRoot() {
        return root;
    }

    public ChildMap getRootMap() {
        return root.getChildren();
    }

    public Dataset getRootDataset() {
        return getRoot().getSource().getDataset();
    }

    public void setFieldName(ChildMap child, String name) {
        child.setName(name);
    }

    public void setFieldAlias(ChildMap child, String alias) {
        child.setAlias(alias);
    }

    /**
     * Each document node contributes its own dataset and then those of its field references, in
     * pre-order. Nothing is deduplicated, so a dataset held twice is listed twice.
     */
    public List<Dataset> listAllDatasets() {
        List<DocumentNode> docs = ItemFilter.ofType(getAllNodes(), DocumentNode.class);

        List<Dataset> allDatasets = new ArrayList<>();
        for (DocumentNode doc : docs) {
            DatasetSource source = doc.getSource();
            allDatasets.add(source.getDataset());
            for (FieldRef ref : source.getFields())
                allDatasets.add(ref.getDataset());
        }

        return allDatasets;
    }

    /**
     * Pruning runs on a copy made through toMap and fromMap, so this tree is unchanged. The result
     * is the datasets here that no longer appear in the pruned copy, compared by Dataset equality.
     */
    public Set<Dataset> prunableDatasets() {
        LineageTree copy = LineageTree.fromMap(toMap());
        copy.pruneUnused();
        Set<Dataset> prunable = new HashSet<>(listAllDatasets());
        prunable.removeAll(copy.listAllDatasets());

        return prunable;
    }

    public boolean hasPrunable() {
        return !prunableDatasets().isEmpty();
    }

    public void pruneUnused() {
        // removing a dataset can leave others unreferenced, so repeat until nothing is left to remove
        Set<Dataset> removable;
        do {
            removable = collectRemovable();
            for (Dataset dataset : removable)
                removeDataset(dataset);
        }
        while (!removable.isEmpty());
    }

    /**
     * A dataset survives if its name is used by a leaf, by a source's parent name, or by a field
     * reference's parent name. Example: if B is named only as the parent of C and C is unused, the
     * first pass removes C and the next removes B.
     */
    private Set<Dataset> collectRemovable() {
        Set<Dataset> removable = new HashSet<>(listAllDatasets());

        for (LineageItem node : getAllNodes()) {
            if (node instanceof FieldLeaf) {
                String usedName = ((FieldLeaf) node).getSource().getDatasetName();
                removable.removeIf(ds -> ds.getName().equals(usedName));
            }
            else if (node instanceof DocumentNode) {
                DatasetSource source = ((DocumentNode) node).getSource();

                if (source.getParentName() != null)
                    removable.removeIf(ds -> ds.getName().equals(source.getParentName()));

                for (FieldRef ref : source.getFields())
                    removable.removeIf(ds -> ds.getName().equals(ref.getParentName()));
            }
        }

        // The root is kept even if unused, since removeDataset rejects it.
        removable.remove(getRootDataset());

        return removable;
    }

    public List<LineageItem> getAllNodes() {
        ArrayList<LineageItem> collected = new ArrayList<>();
        collectNodes(root, collected);
        return collected;
    }

    /**
     * Each item is added before its descendants; only document nodes and child maps are descended
     * into.
     */
    private static void collectNodes(LineageItem current, List<LineageItem> collected) {
        collected.add(current);

        if (current instanceof DocumentNode) {
            LineageItem child = ((DocumentNode) current).getChild();
            if (child != null)
                collectNodes(child, collected);
        }
        else if (current instanceof ChildMap) {
            for (Pair<String,LineageItem> entry : ((ChildMap) current).entries())
                collectNodes(entry.getValue(), collected);
        }
    }

    /**
     * Only the first dataset with the old name is renamed, but every parent name and leaf dataset
     * name equal to it is rewritten.
     */
    public void renameDataset(String from, String to) {
        listAllDatasets().stream().filter(ds -> ds.getName().equals(from))
                .findFirst().ifPresent(match -> match.rename(to));

        List<LineageItem> items = getAllNodes();
        for (DocumentNode doc : ItemFilter.ofType(items, DocumentNode.class)) {
            DatasetSource source = doc.getSource();
            if (source.getParentName() != null && source.getParentName().equals(from))
                source.setParentName(to);

            for (FieldRef ref : source.getFields())
                if (ref.getParentName().equals(from))
                    ref.setParentName(to);
        }

        for (FieldLeaf leaf : ItemFilter.ofType(items, FieldLeaf.class)) {
            SourceAttribute source = leaf.getSource();
            if (source.getDatasetName().equals(from))
                source.setDatasetName(to);
        }
    }

    /**
     * Does nothing for the root's own source or a root with no children. Otherwise it removes the
     * first array link whose source is this exact instance, compared by identity.
     */
    public void replaceSource(DatasetSource source) {
        if (source == root.getSource())
            return;
        else if (root.getChildren() == null)
            return;

        removeSource(root.getChildren(), source);
    }

    /**
     * Searches depth first, and returns true at the first removal, so at most one link goes and
     * iteration stops right after the map changes.
     */
    private boolean removeSource(ChildMap map, DatasetSource source) {
        for (Pair<String,LineageItem> entry : map.entries()) {
            String key = entry.getKey();
            LineageItem child = entry.getValue();

            if(child instanceof ChildMap) {
                if (removeSource((ChildMap) child, source))
                    return true;
            }
            else if (child instanceof ArrayLink) {
                if (((ArrayLink) child).getSource() == source) {
                    map.remove(key);
                    return true;
                }
                else if (removeSourceLink((ArrayLink) child, source))
                    return true;
            }
        }

        return false;
    }

    /**
     * If the child is a link with the source, the outer link's detach is called; if the child is a
     * map, the search continues into it.
     */
    private boolean removeSourceLink(ArrayLink link, DatasetSource source) {
        LineageItem child = link.getChild();
        if (child instanceof ArrayLink) {
            if (((ArrayLink) child).getSource() == source) {
                link.detach();
                return true;
            }
        }
        else if (child instanceof ChildMap) {
            return removeSource((ChildMap) child, source);
        }

        return false;
    }

    private void removeDataset(Dataset dataset) {
        if (dataset.equals(getRootDataset()))
            throw new IllegalArgumentException("The root dataset cannot be removed");

        removeFrom(root, dataset);
    }

    /**
     * First drops the dataset from this node's source references. Then it detaches when the child
     * document node uses the dataset, or recurses into the child.
     */
    private void removeFrom(DocumentNode root, Dataset dataset) {
        root.getSource().unlinkDataset(dataset);

        LineageItem child = root.getChild();
        if (child instanceof DocumentNode) {
            if (((DocumentNode) child).getSource().getDataset().equals(dataset))
                root.detach();
            else
                removeFrom((DocumentNode) child, dataset);
        }
        else if (child instanceof ChildMap)
            removeFromMap((ChildMap) child, dataset);
    }

    /**
     * Entries whose document node uses the dataset are removed and nested maps are searched.
     * Leaves stay even if they name the dataset.
     */
    private void removeFromMap(ChildMap map, Dataset dataset) {
        for (String field : map.keys()) {
            LineageItem child = map.get(field);
            if (child instanceof DocumentNode) {
                if (((DocumentNode) child).getSource().getDataset().equals(dataset))
                    map.remove(field);
                else
                    removeFrom((DocumentNode) child, dataset);
            }
            else if (child instanceof ChildMap) {
                removeFromMap((ChildMap) child, dataset);
            }
        }
    }

    public Map toMap() {
        Map<String,Object> map = new HashMap<>();
        map.put("version", VERSION);
        map.put("rootNode", root != null ? root.toMap() : null);

        return map;
    }

    public static LineageTree fromMap(Map map) {
        // The version must be present as an Integer for the cast to succeed; any value but 1 is
        // unsupported.
        int version = (int) map.get("version");

        if (version == 1)
            return new LineageTree(LineageNode.fromMap((Map<String,Object>) map.get("rootNode")));
        else
            throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        return LineageComparator.sameLineage(this, (LineageTree) o);
    }

    // equality is structural, so all trees share one hash
    @Override
    public int hashCode() {
        return 1;
    }

    /**
     * Gathers, per dataset name, the attribute names the tree uses. Each join mapping adds its
     * from attribute under the parent name and its to attribute under the dataset name, and each
     * leaf adds its attribute. Example: parent "orders", dataset "items" and a mapping from id to
     * orderId give orders {id} and items {orderId}.
     */
    public Map<String,Set<String>> collectRelations() {
        Map<String,Set<String>> relations = new HashMap<>();

        for (LineageItem item : getAllNodes()) {
            if(item instanceof DocumentNode) {
                DatasetSource source = ((DocumentNode) item).getSource();
                if (source.getMappings() != null) {
                    String from = source.getParentName();
                    String to = source.getDataset().getName();

                    for (NameMapping mapping : source.getMappings()) {
                        relations.computeIfAbsent(from, s -> new HashSet<>()).add(mapping.getFrom());
                        relations.computeIfAbsent(to, s -> new HashSet<>()).add(mapping.getTo());
                    }
                }

                for (FieldRef ref : source.getFields()) {
                    String from = ref.getParentName();
                    String to = ref.getDataset().getName();
                    for (NameMapping mapping : ref.getMappings()) {
                        relations.computeIfAbsent(from, s -> new HashSet<>()).add(mapping.getFrom());
                        relations.computeIfAbsent(to, s -> new HashSet<>()).add(mapping.getTo());
                    }
                }
            }
            else if (item instanceof FieldLeaf) {
                SourceAttribute attr = ((FieldLeaf) item).getSource();
                relations.computeIfAbsent(attr.getDatasetName(), s -> new HashSet<>()).add(attr.getAttrName());
            }
        }

        return relations;
    }
}
