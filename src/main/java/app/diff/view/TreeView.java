package app.diff.view;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.bson.Document;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import app.diff.match.CompareOptions;
import app.diff.match.DiffContext;
import app.diff.match.DiffItem;
import app.diff.match.DiffLoader;
import app.diff.match.FieldMode;
import app.diff.match.QuerySpec;
import t3.diff.compare.task.ComparisonTask;
import t3.utils.FieldVisitor;
import t3.utils.NamedThread;
import t3.utils.Pluralizer;
import t3.utils.binding.Binding;
import t3.utils.bson.FieldTextWriter;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.ConnectionInfo;
import t3.utils.document.DiffArray;
import t3.utils.document.DiffLeaf;
import t3.utils.document.DiffStatus;
import t3.utils.document.DocumentGroup;
import t3.utils.document.FieldNode;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Compared document pairs side by side: the source documents in the left tree and the target
 * documents in the right, one root per pair, so the rows of a pair line up (DocumentPairSides adds
 * empty counterparts for one-sided fields). Selecting a node selects its counterpart; the trees
 * scroll and expand together. DocsSyncer's tasks report the outcome of their writes here.
 */
public class TreeView extends Composite {

    /** One compared pair: its task, the documents read, the trees built from them, its result row. */
    static class Row {
        ComparisonTask task;
        DiffItem item;
        DocumentPair pair;
        DocumentPairSides sides;

        Row(ComparisonTask task, DiffItem item) {
            this.task = task;
            this.item = item;
        }
    }

    final ConnectionHandle sourceConnection;
    final ConnectionHandle targetConnection;
    final QuerySpec sourceQuery;
    final QuerySpec targetQuery;
    final DiffLoader loader;
    final DiffContext context;
    final List<Row> rows = new ArrayList<>();

    final ToolBar toolBar;
    final SashForm body;
    final DiffPane sourcePane;
    final DiffPane targetPane;
    /**
     * The pane worked in, the pane that shows the counterparts of its selection (the other one),
     * and the pane worked in before the last selection.
     */
    DiffPane activePane;
    DiffPane pane;
    DiffPane previousPane;
    ToolItem copyButton;
    ToolItem deleteButton;
    /** The root selected again after a reload when it is still shown; otherwise the first root is. */
    Object defaultItem;
    /** True while documents are read or written for this view. */
    boolean busy;
    /** The pairs last selected in the active pane, selected again when the trees are rebuilt. */
    List<Row> lastSelection = new ArrayList<>();
    /**
     * The nodes the user opened, as paths by pair ("" for the document), opened again when the
     * trees are rebuilt. A pair not listed shows its top-level fields when found on both sides.
     */
    final Map<Row, Set<String>> openedPaths = new HashMap<>();

    private final FieldTextWriter writer = new FieldTextWriter();

    /** The text of a tree row: the document name for roots, else the field and its value. */
    private final FieldVisitor describer = new FieldVisitor() {
        @Override
        public Object visit(FieldNode node) {
            return describe(node);
        }

        @Override
        public String describe(FieldNode node) {
            if (node instanceof DiffLeaf) {
                return node.getName();
            }
            // Counts the node's own children, not the empty counterparts added opposite one-sided ones.
            int own = node instanceof DocumentGroup ? (int) ((DocumentGroup) node).getChildren().stream()
                    .filter(child -> !EnumSet.of(DiffStatus.SOURCE_ONLY_TARGET_SIDE, DiffStatus.TARGET_ONLY_SOURCE_SIDE).contains(child.getMergeMode())).count() : 0;
            if (node instanceof DiffArray) {
                return node.getName() + ": [ " + Pluralizer.formatCount(own, "element") + " ]";
            }
            if (node instanceof DocumentGroup) {
                return node.getName() + ": { " + Pluralizer.formatCount(own, "field") + " }";
            }
            return node.getName() + ": " + writer.format(node.getValue());
        }
    };

    /**
     * @param matchFields the fields documents are matched on, shown in the match colour
     * @param ignoredFields the fields the comparison leaves out
     */
    public TreeView(Composite parent, ConnectionHandle sourceConnection, QuerySpec sourceQuery, ConnectionHandle targetConnection,
            QuerySpec targetQuery, CompareOptions options, DiffContext matchFields, DiffContext ignoredFields) {
        super(parent, SWT.NONE);
        this.sourceConnection = sourceConnection;
        this.targetConnection = targetConnection;
        this.sourceQuery = sourceQuery;
        this.targetQuery = targetQuery;
        this.loader = new DiffLoader(options);
        this.context = ignoredFields;
        setLayout(GridLayoutBuilder.create().margins(0, 0).build());

        toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        ToolItem reload = new ToolItem(toolBar, SWT.PUSH);
        reload.setText("Reload");
        reload.setToolTipText("Read the compared documents again (F5)");
        reload.addSelectionListener(new ReloadSelectionListener(this));
        ToolItem targetSide = new ToolItem(toolBar, SWT.PUSH);
        targetSide.setText("Target Side");
        targetSide.setToolTipText("Move to the target documents");
        targetSide.addSelectionListener(new TargetSideSelectionListener(this));
        new ToolItem(toolBar, SWT.SEPARATOR);
        copyButton = new ToolItem(toolBar, SWT.PUSH);
        copyButton.setText("Copy to Target");
        copyButton.setEnabled(false);
        deleteButton = new ToolItem(toolBar, SWT.PUSH);
        deleteButton.setText("Delete Target");
        deleteButton.setEnabled(false);

        body = new SashForm(this, SWT.VERTICAL);
        body.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        SashForm sides = new SashForm(body, SWT.HORIZONTAL);
        sourcePane = createPane(sides, Binding.SOURCE, "Source: " + title(sourceConnection, sourceQuery), matchFields, ignoredFields);
        targetPane = createPane(sides, Binding.TARGET, "Target: " + title(targetConnection, targetQuery), matchFields, ignoredFields);
        activePane = sourcePane;
        pane = targetPane;
        previousPane = sourcePane;

        Tree left = sourcePane.getTreeHolder().getTree();
        Tree right = targetPane.getTreeHolder().getTree();
        left.getVerticalBar().addSelectionListener(new TreePairSyncListener(this, left, right));
        right.getVerticalBar().addSelectionListener(new TreePairSyncListener(this, right, left));
    }

    private static String title(ConnectionHandle connection, QuerySpec query) {
        String filter = query.getFilterQuery() == null || query.getFilterQuery().isBlank() ? "" : "  " + query.getFilterQuery();
        return connection.getConnectionInfo().getName() + " › " + query + filter;
    }

    private DiffPane createPane(Composite parent, Binding side, String title, DiffContext matchFields, DiffContext ignoredFields) {
        DiffPane created = new DiffPane(parent, side, title);
        TreeViewer viewer = created.getTreeHolder();
        viewer.setContentProvider(new DocumentContentProvider());
        viewer.setLabelProvider(new DelegatingStyledCellLabelProvider(
                new DiffStyledLabelProvider(describer, matchFields, FieldMode.ALL_FIELDS, new DiffContext(), ignoredFields)));
        Tree tree = viewer.getTree();
        tree.addListener(SWT.EraseItem, new TreeColorPaintListener(this));
        tree.addKeyListener(new TreeKeyListener(this));
        tree.addListener(SWT.FocusIn, e -> activate(created));
        tree.addSelectionListener(new TreeSelectionUpdateListener(this));
        viewer.addSelectionChangedListener(e -> {
            if (created == activePane && !e.getSelection().isEmpty()) {
                lastSelection = selectedRows();
            }
        });
        // A node expanded or collapsed on one side is on the other side too, so the rows stay level.
        viewer.addTreeListener(new ITreeViewerListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                mirrorExpansion(created, event.getElement(), true);
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                mirrorExpansion(created, event.getElement(), false);
            }
        });
        return created;
    }

    private void mirrorExpansion(DiffPane from, Object element, boolean expanded) {
        Row row = rowOf(element);
        if (row != null) {
            Set<String> paths = openedPaths.computeIfAbsent(row, r -> new HashSet<>(defaultPaths(r)));
            String path = pathOf((FieldNode) element);
            if (expanded) {
                paths.add(path);
            } else {
                paths.removeIf(p -> p.equals(path) || path.isEmpty() || p.startsWith(path + "."));
            }
        }
        FieldNode linked = element instanceof FieldNode ? ((FieldNode) element).getLinked() : null;
        TreeViewer other = (from == sourcePane ? targetPane : sourcePane).getTreeHolder();
        if (linked != null && other.getExpandedState(linked) != expanded) {
            other.setExpandedState(linked, expanded);
        }
    }

    private void activate(DiffPane active) {
        activePane = active;
        pane = active == sourcePane ? targetPane : sourcePane;
    }

    /** Field trees of the documents: the children of a document or array node. */
    static class DocumentContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object input) {
            return input instanceof List ? ((List) input).toArray() : new Object[0];
        }

        @Override
        public Object[] getChildren(Object parent) {
            return parent instanceof DocumentGroup ? ((DocumentGroup) parent).getChildren().toArray() : new Object[0];
        }

        @Override
        public Object getParent(Object element) {
            return element instanceof FieldNode ? ((FieldNode) element).getParent() : null;
        }

        @Override
        public boolean hasChildren(Object element) {
            return element instanceof DocumentGroup && ((DocumentGroup) element).childCount() > 0;
        }
    }

    /**
     * Reads every shown pair again from the server and compares it anew.
     */
    public void refresh() {
        List<Row> reread = new ArrayList<>(rows);
        load(() -> reread);
    }

    /**
     * Reads and compares the pairs of the rows off the UI thread, then shows them. Nothing starts
     * while another read or write of this view runs.
     */
    void load(Callable<List<Row>> source) {
        if (busy || isDisposed()) {
            return;
        }
        startOperation();
        Display display = getDisplay();
        new NamedThread(() -> {
            // The rows are filled in on the UI thread, which shows them meanwhile.
            List<Row> loaded = new ArrayList<>();
            List<DocumentPair> pairs = new ArrayList<>();
            List<DocumentPairSides> sides = new ArrayList<>();
            Exception failure = null;
            try {
                for (Row row : source.call()) {
                    DocumentPair pair = loader.loadPair(row.task, sourceConnection, targetConnection);
                    DocumentPairSides compared = loader.compareSides(pair, row.task, context);
                    // A pair that has vanished from both sides has nothing to show.
                    if (compared != null) {
                        loaded.add(row);
                        pairs.add(pair);
                        sides.add(compared);
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex, "Unable to compare " + sourceQuery + " with " + targetQuery);
                failure = ex;
            }
            Exception error = failure;
            display.asyncExec(() -> {
                if (isDisposed()) {
                    return;
                }
                if (error != null) {
                    showError("Failed to compare documents", error);
                    return;
                }
                for (int n = 0; n < loaded.size(); ++n) {
                    loaded.get(n).pair = pairs.get(n);
                    loaded.get(n).sides = sides.get(n);
                }
                rows.clear();
                rows.addAll(loaded);
                openedPaths.keySet().retainAll(rows);
                finishOperation();
                showRows();
            });
        }, "Compare documents").start();
    }

    /**
     * Shows the rows' trees, keeping the selected pairs of the active pane selected.
     */
    void showRows() {
        List<Row> selectedRows = lastSelection;
        List<FieldNode> sources = new ArrayList<>();
        List<FieldNode> targets = new ArrayList<>();
        List<FieldNode> reselected = new ArrayList<>();
        for (Row row : rows) {
            sources.add(row.sides.getSource());
            targets.add(row.sides.getTarget());
            if (selectedRows.contains(row)) {
                reselected.add(activePane == sourcePane ? row.sides.getSource() : row.sides.getTarget());
            }
        }
        sourcePane.getTreeHolder().setInput(sources);
        targetPane.getTreeHolder().setInput(targets);
        expandPairs();
        if (!reselected.isEmpty()) {
            List<FieldNode> counterparts = new ArrayList<>();
            reselected.forEach(node -> counterparts.add(node.getLinked()));
            activePane.getTreeHolder().setSelection(new StructuredSelection(reselected), true);
            pane.getTreeHolder().setSelection(new StructuredSelection(counterparts), true);
        }
    }

    /**
     * Opens the nodes the user opened, and by default the documents found on both sides. A
     * one-sided document stays closed: its empty counterpart has no rows to stay level with.
     */
    void expandPairs() {
        List<FieldNode> sources = new ArrayList<>();
        List<FieldNode> targets = new ArrayList<>();
        for (Row row : rows) {
            for (String path : openedPaths.getOrDefault(row, defaultPaths(row))) {
                FieldNode source = path.isEmpty() ? row.sides.getSource() : row.sides.getSource().resolve(path);
                FieldNode target = path.isEmpty() ? row.sides.getTarget() : row.sides.getTarget().resolve(path);
                if (source != null && target != null) {
                    sources.add(source);
                    targets.add(target);
                }
            }
        }
        sourcePane.getTreeHolder().setExpandedElements(sources.toArray());
        targetPane.getTreeHolder().setExpandedElements(targets.toArray());
    }

    private static Set<String> defaultPaths(Row row) {
        return row.pair.hasBoth() ? Set.of("") : Set.of();
    }

    private static String pathOf(FieldNode node) {
        return node instanceof DiffLeaf ? "" : node.getQualifiedName();
    }

    /**
     * The rows of the nodes selected in the active pane, each once, in the order shown.
     */
    List<Row> selectedRows() {
        List<Row> selected = new ArrayList<>();
        for (Object element : ((IStructuredSelection) activePane.getTreeHolder().getSelection()).toList()) {
            Row row = rowOf(element);
            if (row != null && !selected.contains(row)) {
                selected.add(row);
            }
        }
        return selected;
    }

    /**
     * The row of a tree node (found by its document root) or of a document read from the server.
     */
    Row rowOf(Object element) {
        for (Row row : rows) {
            if (element instanceof FieldNode) {
                DiffLeaf root = ((FieldNode) element).getContainer();
                if (row.sides.getSource() == root || row.sides.getTarget() == root) {
                    return row;
                }
            } else if (element != null && (row.pair.getSource() == element || row.pair.getTarget() == element)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Selects the root at the index in the active pane, or the given item when it is still shown.
     */
    void selectItem(int index, Object item) {
        TreeViewer viewer = activePane.getTreeHolder();
        List roots = (List) viewer.getInput();
        if (roots == null || roots.isEmpty()) {
            return;
        }
        Object selected = item != null && roots.contains(item) ? item : roots.get(Math.min(index, roots.size() - 1));
        viewer.setSelection(new StructuredSelection(selected), true);
    }

    /** Moves to the side's tree. */
    void selectSide(Binding side) {
        DiffPane chosen = side == Binding.SOURCE ? sourcePane : targetPane;
        activate(chosen);
        chosen.getTreeHolder().getTree().setFocus();
    }

    boolean hasSide(Binding side) {
        return activePane.side == side;
    }

    boolean hasTargetSelection() {
        return targetPane.getTreeHolder().getTree().getSelectionCount() > 0;
    }

    /**
     * F5 reads the documents again; Enter moves into the given pane's tree.
     */
    void handleKey(KeyEvent e, DiffPane keyPane) {
        if (e.keyCode == SWT.F5) {
            refresh();
        } else if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
            selectSide(keyPane.side);
        }
    }

    /**
     * Scrolls the right tree so that its top row is the counterpart of the left tree's top row.
     */
    void syncTrees(Tree left, Tree right) {
        TreeItem top = left.getTopItem();
        if (top == null || !(top.getData() instanceof FieldNode)) {
            return;
        }
        TreeItem counterpart = findItem(right.getItems(), ((FieldNode) top.getData()).getLinked());
        if (counterpart != null && right.getTopItem() != counterpart) {
            right.setTopItem(counterpart);
        }
    }

    /**
     * Selects the item of the linked node among the items (and their expanded descendants); a node
     * whose item is not made yet is revealed through the tree's viewer.
     */
    void selectLinked(TreeItem[] items, FieldNode linked, Tree tree) {
        TreeItem item = findItem(items, linked);
        if (item != null) {
            tree.setSelection(item);
        } else {
            DiffPane owner = tree == sourcePane.getTreeHolder().getTree() ? sourcePane : targetPane;
            owner.getTreeHolder().setSelection(new StructuredSelection(linked), true);
        }
    }

    private static TreeItem findItem(TreeItem[] items, Object data) {
        if (data == null) {
            return null;
        }
        for (TreeItem item : items) {
            if (item.getData() == data) {
                return item;
            }
            if (item.getExpanded()) {
                TreeItem found = findItem(item.getItems(), data);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Marks the view busy while documents are read or written. */
    void startOperation() {
        busy = true;
        setCursor(getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
    }

    public void finishOperation() {
        busy = false;
        if (!isDisposed()) {
            setCursor(null);
        }
    }

    /**
     * Called when a write to the connection has completed; false, after telling the user, when
     * that connection has been closed meanwhile.
     */
    public boolean begin(ConnectionInfo connection) {
        ConnectionHandle handle = connection.getId().equals(sourceConnection.getId()) ? sourceConnection : targetConnection;
        if (!handle.isConnected()) {
            showError("Connection closed", new IllegalStateException(connection.getDisplayName() + " is no longer connected."));
            return false;
        }
        return true;
    }

    /**
     * The item's document was written over its counterpart (or, without one, added beside it): the
     * pair now holds the item on both sides, the counterpart keeping its own _id.
     */
    public void updateItem(Object item, Binding binding, Object counterpart) {
        Row row = rowOf(item);
        if (row == null) {
            return;
        }
        Document written = new Document((Document) item);
        if (counterpart != null) {
            written.put("_id", ((Document) counterpart).get("_id"));
        }
        Object id = written.get("_id");
        if (binding == Binding.SOURCE) {
            row.task = new ComparisonTask(row.task.getSourceId(), sourceQuery, id, targetQuery);
            row.pair = new DocumentPair((Document) item, written);
        } else {
            row.task = new ComparisonTask(id, sourceQuery, row.task.getTargetId(), targetQuery);
            row.pair = new DocumentPair(written, (Document) item);
        }
        row.sides = loader.compareSides(row.pair, row.task, context);
    }

    /**
     * The item's document was deleted at the location: the pair keeps its other side, or goes.
     */
    public void removeItem(Object item, Binding location) {
        Row row = rowOf(item);
        if (row == null) {
            return;
        }
        Document remaining = location == Binding.TARGET ? row.pair.getSource() : row.pair.getTarget();
        if (remaining == null) {
            rows.remove(row);
            return;
        }
        if (location == Binding.TARGET) {
            row.task = new ComparisonTask(row.task.getSourceId(), sourceQuery, null, targetQuery);
            row.pair = new DocumentPair(remaining, null);
        } else {
            row.task = new ComparisonTask(null, sourceQuery, row.task.getTargetId(), targetQuery);
            row.pair = new DocumentPair(null, remaining);
        }
        row.sides = loader.compareSides(row.pair, row.task, context);
    }

    /**
     * Shows the trees with the item's pair as updated, and selects its document on its side.
     */
    public void applyItem(Object item, Binding binding) {
        Row row = rowOf(item);
        showRows();
        if (row != null) {
            DiffPane side = binding == Binding.SOURCE ? sourcePane : targetPane;
            side.getTreeHolder().setSelection(new StructuredSelection(binding == Binding.SOURCE ? row.sides.getSource() : row.sides.getTarget()), true);
        }
    }

    /**
     * A field was written into the document of the node's pair: reads the pair again.
     */
    public void insertField(FieldNode field) {
        Row row = rowOf(field);
        if (row == null) {
            return;
        }
        row.pair = loader.loadPair(row.task, sourceConnection, targetConnection);
        row.sides = loader.compareSides(row.pair, row.task, context);
        if (row.sides == null) {
            rows.remove(row);
        }
    }

    /**
     * Shows the trees as they are now and selects the document, or keeps the selection for null.
     */
    public void replaceDoc(DiffLeaf document) {
        showRows();
        if (document != null) {
            activePane.getTreeHolder().setSelection(new StructuredSelection(document), true);
        }
    }

    public void showError(String title, Throwable cause) {
        finishOperation();
        String message = cause == null ? title + "." : cause.getMessage() == null ? cause.toString() : cause.getMessage();
        MessageDialog.openError(getShell(), title, message);
    }

    public void showMessage(String title, String text) {
        MessageDialog.openInformation(getShell(), title, text);
    }

    /**
     * The value at a dotted path of a document ("address.city", "tags.1"), or null.
     */
    static Object valueAt(Document document, String path) {
        Object value = document;
        for (String name : path.split("\\.")) {
            if (value instanceof Document) {
                value = ((Document) value).get(name);
            } else if (value instanceof List && name.matches("\\d+") && Integer.parseInt(name) < ((List) value).size()) {
                value = ((List) value).get(Integer.parseInt(name));
            } else {
                return null;
            }
        }
        return value;
    }
}
