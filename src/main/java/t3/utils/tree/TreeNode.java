package t3.utils.tree;

import t3.model.tree.nodes.ConnectionNode;
import t3.model.tree.nodes.IconNode;
import t3.model.tree.nodes.LabeledNode;

/**
 * A node below a connection in a connection tree: a database or a collection.
 */
public abstract class TreeNode implements LabeledNode, IconNode {

    private final String name;

    protected TreeNode(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public abstract ConnectionNode getConnectionNode();
}
