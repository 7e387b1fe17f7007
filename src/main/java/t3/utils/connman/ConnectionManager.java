package t3.utils.connman;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.pmw.tinylog.Logger;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mongodb.MongoException;

import t3.model.tree.nodes.ConnectionNode;
import t3.model.tree.nodes.LockableConnectionNode;
import t3.utils.SettingsPaths;
import t3.utils.connman.model.ConnectionDefinition;
import t3.utils.swt.SwtUtil;
import t3.utils.swt.context.SelectionContext;
import t3.utils.swt.model.ConnectionRegistry;
import t3.utils.tree.CollectionNode;

/**
 * The saved connections and the open ones. The saved connections come from the connections file
 * in the settings folder.
 */
public class ConnectionManager {

    private static ConnectionManager instance;

    private final List<ConnectionDefinition> definitions;
    private final ConnectionRegistry registry = new ConnectionRegistry();
    private TreeViewer tree;
    private Consumer<CollectionNode> collectionOpener;
    private final Map<String, Consumer<CollectionNode>> collectionActions = new LinkedHashMap<>();
    private final Map<String, Consumer<ConnectionNode>> connectionActions = new LinkedHashMap<>();
    private TreeContext context;
    /** The connections file this manager was read from, or null; where save writes. */
    private Path file;

    /** The name of the connections file in the settings folder, and of its default resource. */
    static final String CONNECTIONS_FILE = "connections.json";

    ConnectionManager(List<ConnectionDefinition> definitions) {
        this.definitions = definitions;
    }

    /**
     * The connection manager of the settings folder, read on first use. An unreadable connections
     * file gives no saved connections.
     */
    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            Path folder = SettingsPaths.getCommonSettingsPath();
            instance = new ConnectionManager(List.of());
            try {
                if (folder != null) {
                    instance = load(folder);
                }
            } catch (IOException | JsonParseException e) {
                Logger.error(e, "Cannot read the saved connections");
            }
        }
        return instance;
    }

    /**
     * Reads the connections file of a settings folder. A folder without one gets the default file
     * first, so there is a file to edit.
     */
    static ConnectionManager load(Path settingsFolder) throws IOException {
        Path file = settingsFolder.resolve(CONNECTIONS_FILE);
        if (!Files.exists(file)) {
            Files.createDirectories(settingsFolder);
            try (InputStream defaults = ConnectionManager.class.getResourceAsStream("/" + CONNECTIONS_FILE)) {
                Files.copy(defaults, file);
            }
        }
        ConnectionManager manager = new ConnectionManager(ConnectionDefinition.load(file));
        manager.file = file;
        return manager;
    }

    /**
     * Writes the saved connections back to the connections file they were read from.
     */
    public void save() {
        if (file == null) {
            return;
        }
        try {
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(definitions));
        } catch (IOException e) {
            Logger.error(e, "Cannot save the connections to {}", file);
        }
    }

    public List<ConnectionDefinition> getDefinitions() {
        return definitions;
    }

    /**
     * The saved connection with the given id, or null.
     */
    public ConnectionDefinition findById(UUID id) {
        for (ConnectionDefinition definition : definitions) {
            if (definition.getId().equals(id)) {
                return definition;
            }
        }
        return null;
    }

    public ConnectionRegistry getRegistry() {
        return registry;
    }

    /**
     * The open connections, in the order they were opened.
     */
    public Collection<ConnectionHandle> getConnections() {
        return registry.getConnections();
    }

    /**
     * The open connection with the given id. When none is open and {@code connect} is set, the
     * saved connection with that id is opened. Null when there is none or it cannot be reached.
     */
    public ConnectionHandle getConnection(UUID id, boolean connect) {
        ConnectionHandle handle = registry.get(id);
        if (handle != null || !connect) {
            return handle;
        }
        ConnectionDefinition definition = findById(id);
        if (definition == null) {
            return null;
        }
        try {
            return open(definition);
        } catch (IOException | MongoException e) {
            Logger.warn("Cannot connect to {}: {}", definition.getDisplayName(), e.getMessage());
            return null;
        }
    }

    /**
     * Connects to a saved connection and adds it to the open ones; an open connection is checked
     * again. Throws when the server cannot be reached, and nothing is added then.
     */
    public ConnectionHandle open(ConnectionDefinition definition) throws IOException, MongoException {
        ConnectionHandle handle = registry.get(definition.getId());
        if (handle != null) {
            handle.connect();
            return handle;
        }
        handle = new ConnectionHandle(definition);
        handle.connect();
        registry.add(handle);
        Logger.info("Connected to {}", definition.getDisplayName());
        if (tree != null) {
            // Connections may be opened off the UI thread, e.g. by a prompt looking up its source.
            SwtUtil.runOnUiThread(() -> {
                if (!tree.getControl().isDisposed()) {
                    tree.refresh();
                }
            });
        }
        return handle;
    }

    /**
     * The tree of the open connections with their databases and collections.
     */
    public TreeViewer createTree(Composite parent) {
        context = new TreeContext();
        tree = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        tree.setContentProvider(new ConnectionTreeContentProvider(context, registry));
        tree.setLabelProvider(new ConnectionTreeLabelProvider(context));
        ColumnViewerToolTipSupport.enableFor(tree);
        tree.addDoubleClickListener(event -> {
            Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
            if (element instanceof CollectionNode && collectionOpener != null) {
                collectionOpener.accept((CollectionNode) element);
            }
        });
        // Nodes dragged out of the tree land on a source picker, e.g. the AI Helper view's.
        tree.addDragSupport(DND.DROP_COPY, new Transfer[] { LocalSelectionTransfer.getTransfer() }, new DragSourceAdapter() {
            @Override
            public void dragStart(DragSourceEvent event) {
                LocalSelectionTransfer.getTransfer().setSelection(tree.getStructuredSelection());
            }

            @Override
            public void dragSetData(DragSourceEvent event) {
                event.data = LocalSelectionTransfer.getTransfer().getSelection();
            }
        });
        // The collection actions are offered on a collection's context menu.
        Menu menu = new Menu(tree.getControl());
        menu.addListener(SWT.Show, event -> {
            for (MenuItem item : menu.getItems()) {
                item.dispose();
            }
            CollectionNode node = getSelectedCollection();
            if (node != null) {
                collectionActions.forEach((text, action) -> {
                    MenuItem item = new MenuItem(menu, SWT.PUSH);
                    item.setText(text);
                    item.addListener(SWT.Selection, selection -> action.accept(node));
                });
            }
            // A MongoDB connection offers the connection actions.
            Object selected = tree.getStructuredSelection().getFirstElement();
            if (selected instanceof LockableConnectionNode) {
                connectionActions.forEach((text, action) -> {
                    MenuItem item = new MenuItem(menu, SWT.PUSH);
                    item.setText(text);
                    item.addListener(SWT.Selection, selection -> action.accept((ConnectionNode) selected));
                });
            }
        });
        tree.getControl().setMenu(menu);
        tree.setInput(registry);
        return tree;
    }

    /**
     * What double-clicking a collection in the tree does, e.g. open it in a tab.
     */
    public void setCollectionOpener(Consumer<CollectionNode> collectionOpener) {
        this.collectionOpener = collectionOpener;
    }

    /**
     * Adds an item to the context menu of the collections in the tree.
     */
    public void addCollectionAction(String text, Consumer<CollectionNode> action) {
        collectionActions.put(text, action);
    }

    /**
     * Adds an item to the context menu of the MongoDB connections in the tree.
     */
    public void addConnectionAction(String text, Consumer<ConnectionNode> action) {
        connectionActions.put(text, action);
    }

    /**
     * Reads a node's children again, e.g. a database's after a view was created in it.
     */
    public void refresh(Object node) {
        if (tree != null && !tree.getControl().isDisposed()) {
            context.children.remove(node);
            tree.refresh(node);
        }
    }

    /**
     * The collection selected in the tree, or none.
     */
    public SelectionContext getSelectionContext() {
        return new SelectionContext(getSelectedCollection());
    }

    /**
     * The collection selected in the tree, or null when the selection is not one collection.
     */
    public CollectionNode getSelectedCollection() {
        if (tree == null || tree.getControl().isDisposed()) {
            return null;
        }
        IStructuredSelection selection = tree.getStructuredSelection();
        return selection.size() == 1 && selection.getFirstElement() instanceof CollectionNode
                ? (CollectionNode) selection.getFirstElement() : null;
    }
}
