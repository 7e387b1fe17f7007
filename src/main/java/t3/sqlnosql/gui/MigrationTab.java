/*
 * Lets the user pick a saved SQL connection, read its catalog and browse the MongoDB collections
 * derived from it. Read Catalog opens a PostgreSQL JDBC connection on a worker thread. There
 * CatalogReader builds a Store, SchemaMapper turns it into collection schemas and JsonHelper
 * parses those into ParseResults. The results return to the UI thread through asyncExec, where
 * showLineage stores them with a new LineageCache and rebuilds the tree. Prune and rename change
 * the held LineageTrees in place, then refreshTree rebuilds every Row from them.
 */
package t3.sqlnosql.gui;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.sqlnosql.CatalogReader;
import t3.sqlnosql.LookupException;
import t3.sqlnosql.SchemaMapper;
import t3.sqlnosql.model.Store;
import t3.utils.ItemFilter;
import t3.utils.NamedThread;
import t3.utils.connman.SqlFeature;
import t3.utils.connman.SqlFeatureGuard;
import t3.utils.connman.model.ConnectionDefinition;
import t3.utils.lineage.ArrayLink;
import t3.utils.lineage.ChildMap;
import t3.utils.lineage.Dataset;
import t3.utils.lineage.DocumentNode;
import t3.utils.lineage.FieldLeaf;
import t3.utils.lineage.FieldRef;
import t3.utils.lineage.JsonHelper;
import t3.utils.lineage.LineageCache;
import t3.utils.lineage.LineageItem;
import t3.utils.lineage.LineageTree;
import t3.utils.lineage.NameMapping;
import t3.utils.lineage.ParseResult;
import t3.utils.lineage.SourceAttribute;
import t3.utils.lineage.TableDataset;
import t3.utils.widgets.editor.EditorArea;
import t3.utils.widgets.editor.EditorTab;

/**
 * The SQL to MongoDB migration task: reads the catalog of a saved SQL connection and shows the
 * collection each table becomes, its fields and the SQL columns they come from. Unused datasets
 * can be pruned and datasets renamed.
 */
public class MigrationTab extends EditorTab {
    /**
     * Decides, per connection, whether reading the catalog is allowed and supplies the reason
     * shown when it is not.
     */
    private final SqlFeatureGuard guard = new SqlFeatureGuard(SqlFeature.MIGRATION_FROM_SQL);
    /**
     * Only SQL connections, in the same order as the combo items, so a combo index is an index
     * into this list.
     */
    private final List<ConnectionDefinition> connections;
    /**
     * Replaced as a whole on each successful read; prune and rename change the trees inside it but
     * not the list itself.
     */
    private final List<ParseResult> results = new ArrayList<>();
    /**
     * Null until the first successful read. describe only runs on rows built from results, which
     * are filled in the same step that sets this.
     */
    private LineageCache cache;

    private Combo connectionCombo;
    private Text databaseText;
    private Text userText;
    private Text passwordText;
    private Button readButton;
    private TreeViewer viewer;
    private Button pruneButton;
    private Button renameButton;
    private Label statusLabel;

    /**
     * @param connections the saved connections; only the SQL ones are offered
     */
    public MigrationTab(EditorArea area, Collection<ConnectionDefinition> connections) {
        super(area, "SQL → MongoDB");
        // The combo is filled from this filtered list, so picking item n selects
        // connections.get(n).
        this.connections = connections.stream().filter(ConnectionDefinition::isSql).collect(Collectors.toList());
        createContents(content);
        content.layout(true, true);
        // SWT sends no Selection event for a programmatic select, so connectionSelected is called
        // directly to set up the read button and status.
        if (!this.connections.isEmpty()) {
            connectionCombo.select(0);
            connectionSelected();
        }
    }

    private void createContents(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(new GridLayout(4, false));

        new Label(panel, SWT.NONE).setText("SQL connection:");
        connectionCombo = new Combo(panel, SWT.READ_ONLY);
        for (ConnectionDefinition connection : connections)
            connectionCombo.add(connection.getDisplayName() + " - " + connection.getConnectionSettings().getServerType().getSpecificTypeString());
        connectionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        // After the button and status are updated, choosing an unsupported connection also opens
        // an error dialog at once.
        connectionCombo.addListener(SWT.Selection, e -> {
            connectionSelected();
            if (guard.isDisabled(selectedConnection()))
                guard.showUnsupportedError(content.getShell(), selectedConnection());
        });
        readButton = new Button(panel, SWT.PUSH);
        readButton.setText("Read Catalog");
        // Stays off until connectionSelected finds a supported connection.
        readButton.setEnabled(false);
        readButton.addListener(SWT.Selection, e -> readCatalog());

        // the saved connection holds no database or credentials, so they are asked for here
        databaseText = labelledText(panel, "Database:", "postgres", SWT.NONE);
        userText = labelledText(panel, "User:", "postgres", SWT.NONE);
        passwordText = labelledText(panel, "Password:", "", SWT.PASSWORD);
        // An empty label takes the cell after the password field.
        new Label(panel, SWT.NONE);

        viewer = new TreeViewer(panel, SWT.BORDER | SWT.FULL_SELECTION);
        viewer.getTree().setHeaderVisible(true);
        viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
        // Both columns read their text straight from the Row fields.
        addColumn("Collection / field", 320, row -> row.name);
        addColumn("Type / source", 520, row -> row.detail);
        viewer.setContentProvider(new RowContentProvider());
        // Selecting a row decides whether rename is possible, so the buttons are re-evaluated on
        // every selection change.
        viewer.addSelectionChangedListener(e -> updateButtons());

        Composite buttons = new Composite(panel, SWT.NONE);
        buttons.setLayout(new GridLayout(3, false));
        buttons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
        pruneButton = new Button(buttons, SWT.PUSH);
        pruneButton.setText("Prune Unused Datasets");
        pruneButton.addListener(SWT.Selection, e -> prune());
        renameButton = new Button(buttons, SWT.PUSH);
        renameButton.setText("Rename Dataset...");
        renameButton.addListener(SWT.Selection, e -> rename());
        statusLabel = new Label(buttons, SWT.WRAP);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Runs with no results yet, so both prune and rename start disabled.
        updateButtons();
    }

    /**
     * Adds a label and a bordered text box with a 120-pixel width hint, taking two grid cells.
     */
    private static Text labelledText(Composite panel, String label, String value, int style) {
        new Label(panel, SWT.NONE).setText(label);
        Text text = new Text(panel, SWT.BORDER | style);
        text.setText(value);
        text.setLayoutData(new GridData(120, SWT.DEFAULT));
        return text;
    }

    /**
     * The label provider casts each element to Row; RowContentProvider only ever supplies Rows.
     */
    private void addColumn(String title, int width, java.util.function.Function<Row,String> text) {
        TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return text.apply((Row) element);
            }
        });
    }

    /**
     * Returns null when nothing is selected (index -1).
     */
    private ConnectionDefinition selectedConnection() {
        int index = connectionCombo.getSelectionIndex();
        return index < 0 ? null : connections.get(index);
    }

    /**
     * The read stays disabled for a server type that lacks the migration, with the reason as its
     * tooltip; picking such a connection is refused at once.
     */
    private void connectionSelected() {
        // A null reason means the connection is supported; the status then clears to an empty
        // string.
        String reason = guard.getDisabledReason(selectedConnection());
        readButton.setEnabled(reason == null);
        readButton.setToolTipText(reason);
        setStatus(reason == null ? "" : reason);
    }

    /**
     * The guard is checked again here, in addition to the disabled button.
     */
    private void readCatalog() {
        ConnectionDefinition connection = selectedConnection();
        if (guard.isDisabled(connection)) {
            guard.showUnsupportedError(content.getShell(), connection);
            return;
        }

        // only PostgreSQL passes the guard: its driver is the one the program ships
        String url = "jdbc:postgresql://" + connection.getHost() + ":" + connection.getPort() + "/" + databaseText.getText();
        // Field values are read here, on the UI thread, because the worker thread below cannot
        // touch SWT widgets.
        String user = userText.getText();
        String password = passwordText.getText();
        // Disabled for the length of the read; the finally block turns it back on.
        readButton.setEnabled(false);
        setStatus("Reading the catalog of " + connection.getName() + "...");

        new NamedThread(() -> {
            // The JDBC connection is closed by try-with-resources once parsing ends, whether it
            // succeeds or fails.
            try (java.sql.Connection jdbc = DriverManager.getConnection(url, user, password)) {
                // The store's GUID is the connection id, and the same GUID is the only source the
                // parser is told to accept.
                Store store = CatalogReader.read(jdbc, connection.getId().toString());
                JsonHelper context = new JsonHelper(store, Collections.singleton(store.getGuid()), store.getName());
                List<ParseResult> parsed = context.parseCollections(SchemaMapper.toCollectionSchemas(store));
                // Showing the lineage changes widgets and the shared results, so it runs on the UI
                // thread.
                asyncExec(() -> showLineage(store, parsed, context.getNameIssues()));
            }
            catch (SQLException e) {
                Logger.error(e, "Reading the SQL catalog failed");
                asyncExec(() -> setStatus("Reading the catalog failed: " + e.getMessage()));
            }
            finally {
                // Runs in every case; the button comes back only if the guard still allows the
                // connection used for this read.
                asyncExec(() -> readButton.setEnabled(!guard.isDisabled(connection)));
            }
        }, "readSqlCatalog").start();
    }

    /**
     * Disposal is checked twice: once before posting, since a disposed widget has no display to
     * post to, and again when the task runs, since the tab may close in between.
     */
    private void asyncExec(Runnable runnable) {
        if (!content.isDisposed())
            content.getDisplay().asyncExec(() -> {
                if (!content.isDisposed())
                    runnable.run();
            });
    }

    /**
     * Each read replaces the cache and all results. Example: three parse results from store shop
     * give the status "3 collections from shop.", followed by any name issues joined by spaces.
     */
    private void showLineage(Store store, List<ParseResult> parsed, Collection<String> nameIssues) {
        cache = new LineageCache(store);
        results.clear();
        results.addAll(parsed);
        refreshTree();
        setStatus(results.size() + " collections from " + store.getName() + "."
                + (nameIssues.isEmpty() ? "" : " MongoDB name issues: " + String.join(" ", nameIssues)));
    }

    /**
     * Prunes every tree, then rebuilds the rows so the removed datasets and their "(unused)" marks
     * disappear.
     */
    private void prune() {
        for (ParseResult result : results)
            result.getTree().pruneUnused();
        refreshTree();
    }

    /**
     * Only rows that carry a dataset can be renamed; field and column rows have none.
     */
    private void rename() {
        Row row = selectedRow();
        if (row == null || row.dataset == null)
            return;

        // Names in use are taken from the selected row's own tree only, so other collections may
        // reuse a name.
        Set<String> taken = row.tree.listAllDatasets().stream().map(Dataset::getName).collect(Collectors.toSet());
        String from = row.dataset.getName();
        // The validator rejects a blank name or one already used by another dataset. The current
        // name is accepted, and confirming it leads to no change.
        InputDialog dialog = new InputDialog(content.getShell(), "Rename Dataset", "New name of dataset " + from + ":", from,
                name -> name.isBlank() ? "Enter a name." : !name.equals(from) && taken.contains(name) ? "The name is already used." : null);
        if (dialog.open() == Window.OK && !dialog.getValue().equals(from)) {
            row.tree.renameDataset(from, dialog.getValue());
            refreshTree();
        }
    }

    /**
     * Returns null when the selection is empty.
     */
    private Row selectedRow() {
        return (Row) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
    }

    /**
     * Expanding to level 2 shows each collection's fields and dataset rows; the buttons are then
     * re-derived from the new rows.
     */
    private void refreshTree() {
        viewer.setInput(buildRows());
        viewer.expandToLevel(2);
        updateButtons();
    }

    /**
     * Collects unused dataset names across all trees. Example: two unused datasets a and b give
     * the tooltip "Removes a, b".
     */
    private void updateButtons() {
        List<String> prunable = new ArrayList<>();
        for (ParseResult result : results)
            for (Dataset dataset : result.getTree().prunableDatasets())
                prunable.add(dataset.getName());
        pruneButton.setEnabled(!prunable.isEmpty());
        pruneButton.setToolTipText(prunable.isEmpty() ? "No dataset is unused." : "Removes " + String.join(", ", prunable));

        Row row = selectedRow();
        renameButton.setEnabled(row != null && row.dataset != null);
    }

    private void setStatus(String text) {
        statusLabel.setText(text);
        content.layout(true, true); // a wrapped message needs a taller row
    }

    /**
     * One row per collection: its fields (each with the column it comes from) and the datasets of
     * its embedded documents.
     */
    private List<Row> buildRows() {
        // Builds one root row per parse result, named database.collection. Its children are the
        // field rows, followed by one flat row for each dataset referenced by an embedded
        // document.
        List<Row> rows = new ArrayList<>();
        for (ParseResult result : results) {
            LineageTree tree = result.getTree();
            Row collection = new Row(result.getDatabase() + "." + result.getCollection(),
                    describe(tree.getRootDataset()), tree, tree.getRootDataset());
            addFields(collection, tree, tree.getRootMap());

            // Computed once per tree so each dataset row can be marked "(unused)".
            Set<Dataset> prunable = tree.prunableDatasets();
            // Every FieldRef of every DocumentNode's source gets its own row, directly under the
            // collection rather than under the document's field.
            for (DocumentNode document : ItemFilter.ofType(tree.getAllNodes(), DocumentNode.class))
                for (FieldRef ref : document.getSource().getFields())
                    collection.children.add(new Row("dataset " + ref.getDataset().getName()
                            + (prunable.contains(ref.getDataset()) ? " (unused)" : ""),
                            describe(ref.getDataset()) + ", linked by " + link(ref.getParentName(), ref.getDataset(), ref.getMappings()),
                            tree, ref.getDataset()));
            rows.add(collection);
        }
        return rows;
    }

    /**
     * Walks the child map recursively, one row per entry. A FieldLeaf row carries its type and one
     * child naming the source column. An ArrayLink row is suffixed [] and carries its dataset, so
     * it can be renamed. Any other item shows as Document and is descended into only when it is a
     * ChildMap.
     */
    private void addFields(Row parent, LineageTree tree, ChildMap map) {
        for (Pair<String,LineageItem> entry : map.entries()) {
            LineageItem item = entry.getValue();
            Row row;
            if (item instanceof FieldLeaf) {
                FieldLeaf leaf = (FieldLeaf) item;
                row = new Row(entry.getKey(), leaf.getType().getDescription(), tree, null);
                row.children.add(new Row("← " + sourceName(tree, leaf.getSource()),
                        "column of dataset " + leaf.getSource().getDatasetName(), tree, null));
            }
            else if (item instanceof ArrayLink) {
                ArrayLink array = (ArrayLink) item;
                Dataset dataset = array.getSource().getDataset();
                row = new Row(entry.getKey() + "[]", describe(dataset) + ", linked by "
                        + link(array.getSource().getParentName(), dataset, array.getSource().getMappings()), tree, dataset);
                // An array link with no child map gets a row with no children.
                if (array.getChildren() != null)
                    addFields(row, tree, array.getChildren());
            }
            else {
                row = new Row(entry.getKey(), "Document", tree, null);
                if (item instanceof ChildMap)
                    addFields(row, tree, (ChildMap) item);
            }
            parent.children.add(row);
        }
    }

    /**
     * Uses the table behind the named dataset when one exists. Example: attribute total of dataset
     * orders over table public.orders gives public.orders.total. Otherwise it falls back to
     * orders.total.
     */
    private static String sourceName(LineageTree tree, SourceAttribute attribute) {
        for (Dataset dataset : tree.listAllDatasets())
            if (dataset instanceof TableDataset && dataset.getName().equals(attribute.getDatasetName()))
                return ((TableDataset) dataset).getContainerName() + "." + ((TableDataset) dataset).getEntityName() + "." + attribute.getAttrName();
        return attribute.getDatasetName() + "." + attribute.getAttrName();
    }

    /**
     * The dataset with its SQL lineage: the table it reads and the tables that one depends on.
     */
    private String describe(Dataset dataset) {
        // Only table datasets can be traced in the SQL catalog. For those, the cache lists the
        // table and the tables it depends on, joined by arrows, and a failed lookup shows its
        // message in parentheses.
        if (!(dataset instanceof TableDataset))
            return "dataset " + dataset.getName() + " (no match in the SQL catalog)";
        try {
            return "dataset " + dataset.getName() + " from " + String.join(" → ", cache.namesOf(dataset));
        }
        catch (LookupException e) {
            return "dataset " + dataset.getName() + " (" + e.getMessage() + ")";
        }
    }

    /**
     * Each mapping becomes parent.from = dataset.to, joined by commas. Example: parent orders,
     * mapping customer_id to id and dataset customers give orders.customer_id = customers.id. A
     * null or empty mapping list gives "no key".
     */
    private static String link(String parentName, Dataset dataset, List<NameMapping> mappings) {
        if (mappings == null || mappings.isEmpty())
            return "no key";
        return mappings.stream().map(m -> parentName + "." + m.getFrom() + " = " + dataset.getName() + "." + m.getTo())
                .collect(Collectors.joining(", "));
    }

    /**
     * A line of the tree; rows with a dataset can be renamed.
     */
    static class Row {
        final String name;
        final String detail;
        /**
         * The tree a rename of this row's dataset is applied to.
         */
        final LineageTree tree;
        /**
         * Null for field, column and document rows, which turns rename off for them.
         */
        final Dataset dataset;
        final List<Row> children = new ArrayList<>();

        Row(String name, String detail, LineageTree tree, Dataset dataset) {
            this.name = name;
            this.detail = detail;
            this.tree = tree;
            this.dataset = dataset;
        }
    }

    private static class RowContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object input) {
            // The input is the List of Rows built by buildRows.
            return ((List<?>) input).toArray();
        }

        @Override
        public Object[] getChildren(Object element) {
            return ((Row) element).children.toArray();
        }

        @Override
        public Object getParent(Object element) {
            // Rows keep no link to their parent, so null is returned for every element.
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            return !((Row) element).children.isEmpty();
        }
    }
}
