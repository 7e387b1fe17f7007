/*
 * Drives a JFace TreeViewer whose content is read from the ConnectionManager singleton.
 * getConnectionNodes keeps the connected, non-SQL handles that pass the filter, and getChildren
 * lists a connection's databases or a database's collections. Connection nodes are cached by
 * connection id and children arrays by parent node, so the viewer and findCollection see the same
 * objects and each list is fetched from the server once per loadTree. loadTree empties both caches
 * before setting the input, which is what makes it a reload. Without showConnections the roots are
 * the databases of all shown connections.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import t3.model.tree.nodes.ConnectionNode;
import t3.model.tree.nodes.IconNode;
import t3.model.tree.nodes.LabeledNode;
import t3.model.tree.nodes.LockableConnectionNode;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.ConnectionManager;
import t3.utils.export.scan.SchemaScanJob;
import t3.utils.gui.icons.SliderDotImages;
import t3.utils.gui.icons.SliderDotState;
import t3.utils.swt.GridDataBuilder;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.DatabaseNode;

/**
 * A tree of the open connections that pass a filter, with their databases and collections, to pick
 * collections from. Nodes are made once, so the same database is always the same node object.
 */
public class CollectionTreeSelector extends Composite {

    private final TreeViewer viewer;
    /**
     * Raw list: its entries may be tree nodes or SchemaScanJob objects, and findCollection tells
     * them apart.
     */
    private final List initialSelection;
    private final boolean includeSystem;
    private final boolean includeViews;
    private final boolean showConnections;
    private final boolean expandAll;
    private final boolean revealSelection;
    private final Predicate<ConnectionHandle> connectionFilter;

    /**
     * Keyed by connection id so the same open connection keeps one node object across calls.
     */
    private final Map<UUID, ConnectionNode> connectionNodes = new HashMap<>();
    /**
     * Keyed by parent node; each value is the array handed to the viewer, so a list is fetched
     * once and then reused.
     */
    private final Map<Object, Object[]> children = new HashMap<>();

    /**
     * @param labelProvider       null for names with the tree's icons
     * @param initialSelection    collection nodes, or sources that name a collection, selected when the tree loads
     * @param showConnections     the connections are the roots; else their databases are
     * @param revealSelection     the initial selection is expanded into view
     * @param connectionFilter    which open connections the tree shows
     */
    public CollectionTreeSelector(Composite parent, boolean multiSelect, int style,
            Consumer<IStructuredSelection> onSelectionChanged, ILabelProvider labelProvider, List initialSelection,
            boolean includeSystem, boolean includeViews, boolean showConnections, boolean expandAll,
            boolean revealSelection, Predicate<ConnectionHandle> connectionFilter) {
        super(parent, style);
        // A null selection becomes an empty list, so loadTree can loop without a check.
        this.initialSelection = initialSelection == null ? List.of() : initialSelection;
        this.includeSystem = includeSystem;
        this.includeViews = includeViews;
        this.showConnections = showConnections;
        this.expandAll = expandAll;
        this.revealSelection = revealSelection;
        this.connectionFilter = connectionFilter;
        setLayout(new FillLayout());
        setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());

        viewer = new TreeViewer(this, (multiSelect ? SWT.MULTI : SWT.SINGLE) | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setContentProvider(new NodeContentProvider());
        viewer.setLabelProvider(labelProvider != null ? labelProvider : new NodeLabelProvider());
        // Every selection change is passed on as a structured selection, including the one
        // loadTree sets.
        viewer.addSelectionChangedListener(event -> onSelectionChanged.accept(event.getStructuredSelection()));
    }

    /**
     * Reads the open connections and selects the initial selection's collections.
     */
    public void loadTree() {
        // Clearing first makes setInput build fresh nodes, so closed connections and dropped
        // collections disappear.
        connectionNodes.clear();
        children.clear();
        viewer.setInput(ConnectionManager.getInstance());
        // Expanding everything loads the collection list of every database, one blocking call per
        // database.
        if (expandAll) viewer.expandAll();
        List<CollectionNode> selected = new ArrayList<>();
        // Entries that match no collection are skipped without notice.
        for (Object wanted : initialSelection) {
            CollectionNode node = findCollection(wanted);
            if (node != null) selected.add(node);
        }
        // The second argument scrolls and expands the tree to the selected nodes only when
        // revealSelection is set.
        viewer.setSelection(new StructuredSelection(selected), revealSelection);
    }

    public IStructuredSelection getSelection() {
        return viewer.getStructuredSelection();
    }

    /**
     * The collection node the given object stands for: a node of this tree, or a scan job of the
     * same connection, database and collection.
     */
    private CollectionNode findCollection(Object wanted) {
        // Walking the tree through getChildren loads and caches the databases and collections of
        // every shown connection, even unexpanded ones, and the first match wins.
        for (ConnectionNode connection : getConnectionNodes()) {
            for (Object database : getChildren(connection)) {
                for (Object collection : getChildren(database)) {
                    // The cast holds because loadChildren fills a database's children only with
                    // CollectionNode objects.
                    if (collection == wanted || names((CollectionNode) collection, wanted)) {
                        return (CollectionNode) collection;
                    }
                }
            }
        }
        return null;
    }

    private static boolean names(CollectionNode node, Object wanted) {
        // Only a SchemaScanJob can name a collection; any other object matches only by identity.
        if (!(wanted instanceof SchemaScanJob)) return false;
        SchemaScanJob job = (SchemaScanJob) wanted;
        // All three must match: the connection id, the database name and the collection name.
        return node.getConnectionNode().getConnection().getId().equals(job.getConnectionId())
                && node.getDatabaseNode().getName().equals(job.getDatabaseName())
                && node.getCollectionName().equals(job.getCollectionName());
    }

    private List<ConnectionNode> getConnectionNodes() {
        List<ConnectionNode> nodes = new ArrayList<>();
        for (ConnectionHandle handle : ConnectionManager.getInstance().getConnections()) {
            // A handle shows only when it is connected, not SQL and accepted by connectionFilter.
            if (handle.isConnected() && !handle.getConnectionInfo().isSql() && connectionFilter.test(handle)) {
                // Reuses the cached node for this handle's id, so repeated calls return the same
                // objects.
                nodes.add(connectionNodes.computeIfAbsent(handle.getId(), id -> new LockableConnectionNode(handle.getConnectionInfo())));
            }
        }
        return nodes;
    }

    private Object[] getChildren(Object parent) {
        // Only the first call loads; later calls return the stored array, even an empty or partial
        // one.
        return children.computeIfAbsent(parent, this::loadChildren);
    }

    private Object[] loadChildren(Object parent) {
        List<Object> nodes = new ArrayList<>();
        if (parent instanceof ConnectionNode) {
            ConnectionNode connection = (ConnectionNode) parent;
            // A null list of names leaves the connection with no children.
            List<String> names = handleOf(connection).getDatabaseNames();
            if (names != null) {
                for (String name : names) {
                    nodes.add(new DatabaseNode(connection, name));
                }
            }
        } else if (parent instanceof DatabaseNode) {
            DatabaseNode database = (DatabaseNode) parent;
            try {
                // join blocks the calling thread until the names arrive. A failure is logged and
                // whatever was gathered is cached until the next loadTree.
                for (String name : handleOf(database.getConnectionNode())
                        .fetchCollectionNames(database.getName(), includeSystem, includeViews).join()) {
                    nodes.add(new CollectionNode(database, name));
                }
            } catch (RuntimeException e) {
                Logger.warn("Cannot list the collections of {}: {}", database.getName(), e.getMessage());
            }
        }
        return nodes.toArray();
    }

    private static ConnectionHandle handleOf(ConnectionNode node) {
        // Looks up the live handle again by the node's connection id instead of holding one in the
        // node.
        return ConnectionManager.getInstance().getConnection(node.getConnection().getId(), false);
    }

    private class NodeContentProvider implements ITreeContentProvider {

        @Override
        public Object[] getElements(Object input) {
            // With connections as roots, databases appear one level down; otherwise the databases
            // of all connections are joined in connection order.
            if (showConnections) {
                return getConnectionNodes().toArray();
            }
            List<Object> databases = new ArrayList<>();
            for (ConnectionNode connection : getConnectionNodes()) {
                databases.addAll(List.of(CollectionTreeSelector.this.getChildren(connection)));
            }
            return databases.toArray();
        }

        @Override
        public Object[] getChildren(Object parent) {
            return CollectionTreeSelector.this.getChildren(parent);
        }

        @Override
        public Object getParent(Object element) {
            // The viewer uses this to reveal a node. A database has no parent when databases are
            // the roots.
            if (element instanceof CollectionNode) {
                return ((CollectionNode) element).getDatabaseNode();
            }
            if (element instanceof DatabaseNode && showConnections) {
                return ((DatabaseNode) element).getConnectionNode();
            }
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            // Answers without loading, so an expander shows even for a database with no
            // collections; the list is fetched when the node is expanded.
            return element instanceof ConnectionNode || element instanceof DatabaseNode;
        }
    }

    private static class NodeLabelProvider extends LabelProvider {

        @Override
        public String getText(Object element) {
            // Nodes that are not LabeledNode fall back to the LabelProvider default text.
            return element instanceof LabeledNode ? ((LabeledNode) element).getName() : super.getText(element);
        }

        @Override
        public Image getImage(Object element) {
            // A node's own icon comes first; a ConnectionNode without one gets the connection dot,
            // and any other node gets no image.
            if (element instanceof IconNode) {
                return SliderDotImages.getImage(((IconNode) element).getIcon());
            }
            return element instanceof ConnectionNode ? SliderDotImages.getImage(SliderDotState.OpenConnectionsTreeConnection) : null;
        }
    }
}
