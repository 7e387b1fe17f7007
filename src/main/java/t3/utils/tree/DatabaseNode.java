/*
 * A database in the connection tree: it keeps the connection node it was built with and returns
 * it, so collections under it reach their connection here.
 */
package t3.utils.tree;

import t3.model.tree.nodes.ConnectionNode;
import t3.utils.gui.icons.SliderDotState;

public class DatabaseNode extends TreeNode {

    private final ConnectionNode connectionNode;

    public DatabaseNode(ConnectionNode connectionNode, String name) {
        super(name);
        this.connectionNode = connectionNode;
    }

    @Override
    public ConnectionNode getConnectionNode() {
        return connectionNode;
    }

    @Override
    public SliderDotState getIcon() {
        return SliderDotState.OpenConnectionsTreeDatabase;
    }
}
