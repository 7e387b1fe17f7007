/*
 * Decides structural equality of two LineageTrees for LineageTree.equals by walking both roots in
 * step. Nodes must share a runtime class. Document nodes compare source and child, maps compare
 * key sets and then each child, and leaves compare source and type.
 */
package t3.utils.lineage;

class LineageComparator {
    private LineageComparator() {}

    static boolean sameLineage(LineageTree a, LineageTree b) {
        return sameNode(a.root, b.root);
    }

    private static boolean sameNode(LineageItem a, LineageItem b) {
        if (a == b)
            return true;

        if (a == null || b == null || a.getClass() != b.getClass())
            return false;

        else if (a instanceof DocumentNode)
            return sameDocument((DocumentNode) a, (DocumentNode) b);
        else if (a instanceof ChildMap)
            return sameMap((ChildMap) a, (ChildMap) b);
        else if (a instanceof FieldLeaf)
            return sameLeaf((FieldLeaf) a, (FieldLeaf) b);

        // An item of a class not handled above equals nothing but itself.
        return false;
    }

    private static boolean sameDocument(DocumentNode a, DocumentNode b) {
        return sameSource(a.source, b.source) && sameNode(a.child, b.child);
    }

    private static boolean sameMap(ChildMap a, ChildMap b) {
        // Key sets must match exactly, so an extra field on either side makes the trees unequal.
        if (!a.keys().equals(b.keys()))
            return false;

        for (String key : a.keys())
            if (!sameNode(a.get(key), b.get(key)))
                return false;

        return true;
    }

    private static boolean sameLeaf(FieldLeaf a, FieldLeaf b) {
        return a.getSource().equals(b.getSource()) && a.getType().equals(b.getType());
    }

    /**
     * A null parent name or alias equals only another null; datasets and mappings use equals.
     */
    private static boolean sameSource(DatasetSource a, DatasetSource b) {
        if (!a.dataset.equals(b.dataset))
            return false;
        else if (a.parentName == null ^ b.parentName == null)
            return false;
        else if (a.parentName != null && !a.parentName.equals(b.parentName))
            return false;
        else if (a.alias == null ^ b.alias == null)
            return false;
        else if (a.alias != null && !a.alias.equals(b.alias))
            return false;

        return a.mappings.equals(b.mappings);
    }
}
