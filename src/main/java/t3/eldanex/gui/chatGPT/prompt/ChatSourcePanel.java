/*
 * Holds the AI Helper's source choice as a list of schema scan jobs, shared with an export-source
 * adapter that reads this panel's fields directly. The constructor picks one of two modes once.
 * Seeded from a collection or aggregation tab, it builds a collection selector; otherwise it
 * builds a help item and a source picker, whose choose action opens the collection picker dialog
 * and whose pick action takes dropped items. Both picker paths do nothing until a server id is
 * set. When a selection is accepted, they replace the sources list, then run the drop callback,
 * refresh the picker's labels and notify the change callback, in that order.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;

import app.eldanex.gui.AggregationTab;
import app.eldanex.gui.CollectionSelector;
import app.eldanex.gui.CollectionTab;
import app.eldanex.gui.ContextType;
import app.eldanex.gui.PickerAction;
import app.eldanex.gui.SourcePicker;
import t3.utils.connman.ConnectionHandle;
import t3.utils.export.ExportSource;
import t3.utils.export.scan.ScanJobs;
import t3.utils.export.scan.SchemaScanJob;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtil;
import t3.utils.swt.ToolBarFactory;
import t3.utils.tree.CollectionNode;

/**
 * Source panel for the AI Helper.
 *
 * <p>Renders the Source row: when launched from a collection or aggregation tab it shows
 * a collection selector; otherwise it shows a picker for one or more source collections.
 * Picked collections must belong to the same server and database, and the server must be
 * the one set via {@link #setServerId(UUID)}.</p>
 *
 * <p>The chosen {@link SchemaScanJob} list is available via {@link #getSources()}.</p>
 */
public class ChatSourcePanel extends Composite {
    protected CollectionSelector collectionSelector = null;
    protected SourcePicker sourceSelector;
    /**
     * The list is replaced, not edited, on each accepted selection; the adapter keeps a reference
     * to the panel rather than the list, so it sees each new list.
     */
    List<SchemaScanJob> sources = new ArrayList<>();
    private UUID serverId = null;
    /**
     * Read by the export-source adapter for the server name and the read-only lock, and passed to
     * the collection selector when that selector is built.
     */
    ConnectionHandle connection;
    /**
     * Fixed in the constructor, this decides which of collectionSelector or sourceSelector exists;
     * the other stays null.
     */
    private final boolean fromTab;
    private final Runnable onChanged;

    public ChatSourcePanel(Composite parent,
            Object seed,
            ConnectionHandle connection,
            Runnable onSourceChanged,
            Runnable onDatabaseDrop) {
        super(parent, SWT.NONE);

        this.connection = connection;
        this.onChanged = onSourceChanged;

        // the source controls panel
        var sourceControlsPanel = new Composite(this, SWT.NONE);
        sourceControlsPanel.setLayout(
            GridLayoutBuilder.fillDefaults().numColumns(3).create());
        sourceControlsPanel.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());

        new Label(sourceControlsPanel, SWT.NONE).setText("Source:");

        // Computed before the controls are built, because it picks the branch both there and later
        // in updateTarget.
        fromTab = seed instanceof CollectionTab || seed instanceof AggregationTab;
        buildSourceControls(sourceControlsPanel, fromTab, onDatabaseDrop);

    }

    public void setServerId(UUID serverId) {
        this.serverId = serverId;
    }

    public void setConnection(ConnectionHandle connectionHandle) {
        // This does not touch an already built collection selector; updateTarget is what passes a
        // new handle to it.
        connection = connectionHandle;
    }

    public void buildSourceControls(Composite sourceControlsPanel,
            boolean fromTab,
            Runnable onDatabaseDrop) {
        if (fromTab) {
            collectionSelector =
                CollectionSelector.create(sourceControlsPanel,
                    connection,
                    "",
                    "",
                    ContextType.COLLECTION,
                    Optional.empty());

            collectionSelector.setLayoutData(
                GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        } else {
            var sourceControlsTools =
                (ToolBar) ToolBarFactory.HELP.create(sourceControlsPanel);
            sourceControlsTools.setLayoutData(
                GridDataBuilder.swtDefaults().align(SWT.LEFT, SWT.CENTER).grab(false, false).create());
            SwtUtil.addHelpItem(sourceControlsTools,
                "Select one or more collections that the AI Helper will use as data sources to " +
                    "generate the query. Selected collections must belong to the same server and database.",
                200);
            sourceSelector =
                createSourcePicker(sourceControlsPanel, sources, onDatabaseDrop);

            sourceSelector.setLayoutData(
                GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        }
    }

    public SourcePicker createSourcePicker(Composite sourceControlsPanel,
            List<SchemaScanJob> initialSourcesList,
            Runnable onDatabaseDrop) {
        // buildSourceControls calls this with the panel's own list, so the same list object is
        // kept; a different list passed here becomes the sources.
        this.sources = initialSourcesList;
        return new SourcePicker(sourceControlsPanel,
            PickerAction.SELECT_SOURCE,
            StyledString::new,
            () -> chooseCollections(onDatabaseDrop),
            sources -> onSourcesPicked(sources, onDatabaseDrop));
    }

    public void updateTarget(ConnectionHandle connectionHandle, String database, String collection) {
        // Only the control built for the current mode exists, so each branch touches only that
        // control.
        if (fromTab) {
            collectionSelector.setConnection(
                connectionHandle);
            collectionSelector.setDatabase(database);
            collectionSelector.setCollection(collection);
        } else {
            sourceSelector.setSource(
                createExportSource());
        }
    }

    public List<SchemaScanJob> getSources() {
        return this.sources;
    }

    public void refreshSourceLabels() {
        // The picker is null in tab mode, where there is nothing to refresh; the layout pass lets
        // the parent resize to fit the new label text.
        if (sourceSelector != null && !sourceSelector.isDisposed()) {
            sourceSelector.setSource(
                createExportSource());
            sourceSelector.refresh();
            sourceSelector.getParent().layout(true, true);
        }
    }

    private void chooseCollections(Runnable onDatabaseDrop) {

        // Without a server id the click does nothing and the current sources stay.
        if (serverId == null) {
            return;
        }

        var collectionPickDlg =
            new CollectionPickerDialog(
                getShell(), serverId, sources);

        // 16 is the dialog's Select button id
        if (collectionPickDlg.open() != 16) {
            return;
        }

        // A cancelled or closed dialog returns before this line, so the sources change only on
        // Select.
        sources = collectionPickDlg.getSelectedSources();
        finishSelection(onDatabaseDrop);
    }

    private void onSourcesPicked(
            List<?> sources,
            Runnable onDatabaseDrop) {
        if (serverId == null) {
            return;
        }

        // Dropped items that are not collection nodes are discarded; if none are left, the check
        // below fails and the sources stay as they were.
        var collections = sources.stream()
            .filter(dep -> dep instanceof CollectionNode)
            .map(dep -> (CollectionNode) dep)
            .toList();

        // A rejected drop leaves the sources unchanged and runs none of the callbacks.
        if (!sameServerAndDatabase(serverId, collections)) {
            return;
        }

        this.sources = collections.stream()
            .map(ScanJobs::forNode)
            .map(dep -> (SchemaScanJob) dep)
            .collect(Collectors.toList());

        finishSelection(onDatabaseDrop);
    }

    private void finishSelection(Runnable onDatabaseDrop) {
        onDatabaseDrop.run();
        refreshSourceLabels();
        onChanged.run();
    }

    /**
     * True when every {@code entry} shares the same {@code (server, database)}
     * identity and that server is the one with the given id.
     */
    private static boolean sameServerAndDatabase(UUID serverId, List<CollectionNode> collections) {

        if (collections.isEmpty()) {
            return false;
        }

        var commonSrv = collections.get(0).getConnectionNode();
        var commonDb = collections.get(0).getDatabaseNode();

        if (commonSrv == null || commonDb == null) {
            return false;
        }

        // Compared from the first entry's side, database first, so a later entry without a server
        // or database is rejected rather than throwing.
        var result = collections.stream()
            .allMatch(entry -> commonDb.equals(entry.getDatabaseNode()) &&
                commonSrv.equals(entry.getConnectionNode()));

        // Example: two collections both under database shop of the same server pass the stream
        // check, but the result is still false unless that server's connection id equals serverId.
        return result && serverId.equals(commonSrv.getConnection().getId());
    }

    public ExportSource createExportSource() {
        // Each call makes a new adapter, but every adapter reads the live fields, so any instance
        // reflects the current sources.
        return new AiHelperSourceInfo(this);
    }
}
