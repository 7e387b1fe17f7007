package t3.utils.document;

import com.google.common.collect.TreeTraverser;

/**
 * A Guava tree view over FieldNode.getChildren, visited in list order.
 */
class FieldNodeTraverser extends TreeTraverser {
    final FieldNode root;

    FieldNodeTraverser(final FieldNode root) {
        this.root = root;
    }

    /**
     * Returns the children of the given node.
     *
     * @param node the node whose children are returned.
     * @return children.
     */
    public Iterable childrenOf(final FieldNode node) {
        return node.getChildren();
    }

    /**
     * Returns the children of the given node.
     *
     * @param root the node whose children are returned.
     * @return children.
     */
    @Override
    public Iterable children(final Object root) {
        // A non-FieldNode argument throws ClassCastException.
        return childrenOf((FieldNode) root);
    }

}
