package t3.model.tree.nodes;

import t3.model.Connection;

/**
 * A MongoDB connection, which its settings can mark read-only.
 */
public class LockableConnectionNode extends ConnectionNode {

    public LockableConnectionNode(Connection connection) {
        super(connection);
    }
}
