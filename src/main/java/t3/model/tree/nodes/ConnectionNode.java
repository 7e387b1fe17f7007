package t3.model.tree.nodes;

import t3.eldanex.gui.prefs.ConnectionSettings;
import t3.model.Connection;
import t3.model.tree.TreeItem;

/**
 * A connection, or a group of connections, in a connection tree.
 */
public class ConnectionNode implements LabeledNode {

    private final String name;
    private final TreeItem treeItem;
    private final ConnectionSettings settings;
    private final boolean group;

    /**
     * A group has no connection behind it; it still has settings, which give its colour.
     */
    public ConnectionNode(String name, TreeItem treeItem, ConnectionSettings settings, boolean group) {
        this.name = name;
        this.treeItem = treeItem;
        this.settings = settings;
        this.group = group;
    }

    public ConnectionNode(Connection connection) {
        this(connection.getName(), connection, connection.getConnectionSettings(), false);
    }

    @Override
    public String getName() {
        return name;
    }

    public TreeItem getTreeItem() {
        return treeItem;
    }

    /**
     * The connection behind the node, or null for a group.
     */
    public Connection getConnection() {
        return treeItem instanceof Connection ? (Connection) treeItem : null;
    }

    public ConnectionSettings getSettings() {
        return settings;
    }

    public boolean isGroup() {
        return group;
    }
}
