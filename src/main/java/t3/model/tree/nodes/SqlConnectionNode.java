package t3.model.tree.nodes;

import t3.model.Connection;

/**
 * A connection to a SQL server, the source of a SQL to MongoDB migration.
 */
public class SqlConnectionNode extends ConnectionNode {

    public SqlConnectionNode(Connection connection) {
        super(connection);
    }
}
