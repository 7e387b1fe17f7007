/*
 * Builds the connection tree's nodes lazily. Top-level nodes are one per open connection in the
 * registry, kept by connection id, and each parent's children are computed once by loadChildren
 * and cached in the shared tree context. A database's children come from one listCollections call,
 * with collections first and views after, each sorted by name; a connection's children are its
 * databases. Cached answers, empty ones included, stay until an entry is removed, as
 * ConnectionManager.refresh does before refreshing the viewer.
 */
package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.pmw.tinylog.Logger;

import t3.model.tree.nodes.ConnectionNode;
import t3.model.tree.nodes.LockableConnectionNode;
import t3.model.tree.nodes.SqlConnectionNode;
import t3.utils.connman.model.ConnectionDefinition;
import t3.utils.swt.model.ConnectionRegistry;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.DatabaseNode;

/**
 * Open connections, their databases and the databases' collections. Nodes are made once and kept
 * in the tree context, so a refresh after a new connection keeps what was expanded.
 */
class ConnectionTreeContentProvider implements ITreeContentProvider {

    final TreeContext context;
    final ConnectionRegistry registry;

    ConnectionTreeContentProvider(TreeContext context, ConnectionRegistry registry) {
        this.context = context;
        this.registry = registry;
    }

    @Override
    public Object[] getElements(Object input) {
        List<ConnectionNode> nodes = new ArrayList<>();
        for (ConnectionHandle handle : registry.getConnections()) {
            // Keying by id returns the same node object on every refresh; a SQL definition gets a
            // SqlConnectionNode, any other a LockableConnectionNode.
            nodes.add(context.connectionNodes.computeIfAbsent(handle.getId(), id -> createNode(handle.getConnectionInfo())));
        }
        return nodes.toArray();
    }

    private static ConnectionNode createNode(ConnectionDefinition definition) {
        return definition.isSql() ? new SqlConnectionNode(definition) : new LockableConnectionNode(definition);
    }

    @Override
    public Object[] getChildren(Object parent) {
        // An empty array from a failed load is cached too, so the node stays empty until its entry
        // is removed.
        return context.children.computeIfAbsent(parent, this::loadChildren);
    }

    private Object[] loadChildren(Object parent) {
        if (parent instanceof DatabaseNode) {
            DatabaseNode database = (DatabaseNode) parent;
            List<CollectionNode> nodes = new ArrayList<>();
            try {
                ConnectionHandle handle = handleOf(database.getConnectionNode());
                // join blocks this thread until the server answers; the false flags leave out
                // system.* collections and views, and a failure arrives as an unchecked exception
                // caught below.
                for (String name : handle.fetchCollectionNames(database.getName(), false, false).join()) {
                    nodes.add(new CollectionNode(database, name));
                }
                // The views come from the same listCollections answer, after the collections.
                for (ViewDefinition view : handle.getCachedViews(database.getName())) {
                    nodes.add(new ViewNode(database, view));
                }
            } catch (RuntimeException e) {
                // Nodes gathered before the failure are still returned and cached.
                Logger.warn("Cannot list the collections of {}: {}", database.getName(), e.getMessage());
            }
            return nodes.toArray();
        }
        if (parent instanceof ConnectionNode) {
            ConnectionNode connection = (ConnectionNode) parent;
            List<DatabaseNode> nodes = new ArrayList<>();
            // Null means the names could not be read and leaves the connection with no children.
            List<String> names = handleOf(connection).getDatabaseNames();
            if (names != null) {
                for (String name : names) {
                    nodes.add(new DatabaseNode(connection, name));
                }
            }
            return nodes.toArray();
        }
        return new Object[0];
    }

    private ConnectionHandle handleOf(ConnectionNode node) {
        return registry.get(node.getConnection().getId());
    }

    @Override
    public Object getParent(Object element) {
        if (element instanceof CollectionNode) {
            return ((CollectionNode) element).getDatabaseNode();
        }
        if (element instanceof DatabaseNode) {
            return ((DatabaseNode) element).getConnectionNode();
        }
        return null;
    }

    /**
     * Answered by type alone, without asking the server, so a database shows an expander even when
     * it turns out to hold no collections.
     */
    @Override
    public boolean hasChildren(Object element) {
        // A SQL connection is not browsed here, and collections are leaves.
        return element instanceof DatabaseNode || element instanceof LockableConnectionNode;
    }
}
