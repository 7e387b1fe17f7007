/*
 * A collection in the connection tree: it keeps the database node it was built under and is drawn
 * with the collection icon.
 */
package t3.utils.tree;

import t3.model.tree.nodes.ConnectionNode;
import t3.utils.gui.icons.SliderDotState;

public class CollectionNode extends TreeNode {

    private final DatabaseNode databaseNode;

    public CollectionNode(DatabaseNode databaseNode, String name) {
        super(name);
        this.databaseNode = databaseNode;
    }

    @Override
    public ConnectionNode getConnectionNode() {
        // Delegates to the database node, so a collection and its database report one connection.
        return databaseNode.getConnectionNode();
    }

    public DatabaseNode getDatabaseNode() {
        return databaseNode;
    }

    public String getCollectionName() {
        return getName();
    }

    @Override
    public SliderDotState getIcon() {
        return SliderDotState.OpenConnectionsTreeCollection;
    }
}
