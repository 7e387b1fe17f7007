package app.eldanex.gui;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mongodb.MongoException;

import app.diff.view.ParentView;
import app.utils.docsview.DocumentView;
import app.utils.docsview.StateStore;
import t3.eldanex.gui.aggregation.AggregationStageTabFactory;
import t3.eldanex.gui.aggregation.StageEditor;
import t3.eldanex.gui.chatGPT.PromptEvent;
import t3.eldanex.gui.chatGPT.prompt.GlobalAiHelpComposite;
import t3.eldanex.gui.chatGPT.prompt.GlobalAiHelpCompositeFactory;
import t3.eldanex.gui.tabs.OpenedTab;
import t3.mcp.tabs.TabRegistry;
import t3.sqlnosql.gui.MigrationTab;
import t3.tasks.kind.TaskKind;
import t3.utils.FeatureFlag;
import t3.utils.SettingsPaths;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.model.ConnectionDefinition;
import t3.utils.state.StateRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.context.SelectionContext;
import t3.utils.swt.model.ConnectionRegistry;
import t3.utils.tabs.TabDescriptor;
import t3.utils.tabs.TabKinds;
import t3.utils.tree.CollectionNode;
import t3.utils.widgets.editor.EditorArea;
import t3.utils.widgets.editor.EditorTab;

/**
 * The main window: one per run. Under the menu bar, the main toolbar and the global toolbar; below
 * them the connection tree area on the left and the editor area on the right. It is reached from
 * anywhere through getCurrent()/getInstance(). Tabs of saved kinds are written to the settings
 * folder when the window closes and opened again, by type, when the next one starts; kinds are
 * registered in {@link TabKinds} before the window is built.
 */
public class AppContext {

    static final String OPEN_TABS_FILE = "open-tabs.json";

    private static AppContext current;
    private static final Services services = new Services();

    private final Shell shell;
    private final SashForm mainSash;
    private final Composite treeArea;
    private final EditorArea editorArea;
    final ToolbarManager toolbarManager;
    final MenuBarManager menuBarManager;
    private boolean closing;
    /** The docked global AI Helper; null while the AI_HELPER_GLOBAL flag is off. */
    private GlobalAiHelpComposite aiHelper;
    private final List<Consumer<PromptEvent>> promptListeners = new CopyOnWriteArrayList<>();

    public AppContext(Display display) {
        shell = new Shell(display);
        shell.setText("Eldanex");
        shell.setSize(1200, 800);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        shell.setLayout(layout);

        current = this;
        toolbarManager = new ToolbarManager(this, shell);
        GlobalToolbar.create(this, shell);
        mainSash = new SashForm(shell, SWT.HORIZONTAL);
        mainSash.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        treeArea = new Composite(mainSash, SWT.NONE);
        treeArea.setLayout(new FillLayout());
        ParentView.addCompareMenu(getConnectionManager().createTree(treeArea));
        getConnectionManager().setCollectionOpener(this::openCollectionNode);
        editorArea = new EditorArea(mainSash, SWT.NONE);
        if (FeatureFlag.AI_HELPER_GLOBAL.isEnabled()) {
            StateRegistry.getInstance().registerType("GlobalAiHelpComposite", GlobalAiHelpCompositeFactory::new);
            aiHelper = GlobalAiHelpComposite.getInstance(mainSash, this);
            mainSash.setWeights(2, 5, 3);
        } else {
            mainSash.setWeights(1, 3);
        }
        menuBarManager = new MenuBarManager(this, shell, () -> editorArea);
        editorArea.addTabListener(this::tabsChanged);

        shell.addListener(SWT.Close, event -> {
            closing = true;
            saveOpenTabs();
            if (aiHelper != null && !aiHelper.isDisposed()) aiHelper.persistState();
        });
        shell.addDisposeListener(event -> {
            if (current == this) current = null;
        });
        restoreOpenTabs();
        tabsChanged();
    }

    /**
     * Keeps the menu and toolbar items that depend on the tabs in step with them.
     */
    private void tabsChanged() {
        if (shell.isDisposed()) return;
        TabRegistry.getInstance().update(editorArea.getTabs(), editorArea.getActiveTab());
        EditorTab tab = editorArea.getActiveTab();
        ViewMenuManager viewMenu = menuBarManager.viewMenuManager;
        viewMenu.setSplitAndTabsEnabled(tab != null, editorArea.canSplit());
        viewMenu.setRefreshViewEnabled(tab != null && tab.canRefresh());
        viewMenu.setViewModeEnabled(getDocumentView(editorArea) != null);
        viewMenu.setHistoryEnabled(tab != null);
        toolbarManager.update();
    }

    /**
     * Opens a new tab of the registered kind with that type string.
     */
    public void openItem(String id) {
        TabDescriptor descriptor = TabKinds.create(id);
        if (descriptor == null) {
            Logger.warn("No tab kind {} is registered", id);
            return;
        }
        descriptor.createHost(editorArea);
        toolbarManager.itemOpened(id);
    }

    /**
     * Opens the tab of a task kind.
     */
    public void openTask(TaskKind kind) {
        if (kind == TaskKind.MIGRATION_FROM_SQL) {
            new MigrationTab(editorArea, getConnectionManager().getDefinitions());
        }
    }

    private static Path openTabsFile() {
        Path folder = SettingsPaths.getCommonSettingsPath();
        return folder == null ? null : folder.resolve(OPEN_TABS_FILE);
    }

    /**
     * Writes the open tabs of saved kinds, in their order on screen.
     */
    void saveOpenTabs() {
        Path file = openTabsFile();
        if (file == null) return;
        List<Map<String, Object>> saved = new ArrayList<>();
        for (EditorTab tab : editorArea.getTabs()) {
            if (tab.getDescriptor() != null) saved.add(tab.getDescriptor().toMap());
        }
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try (Writer out = Files.newBufferedWriter(file)) {
            gson.toJson(saved, out);
        } catch (IOException e) {
            Logger.error(e, "Cannot save the open tabs to {}", file);
        }
    }

    /**
     * Opens the tabs saved by the last run. A tab that cannot be rebuilt is skipped, so the
     * others still open.
     */
    private void restoreOpenTabs() {
        Path file = openTabsFile();
        if (file == null || !Files.isRegularFile(file)) return;
        List saved;
        try (Reader in = Files.newBufferedReader(file)) {
            saved = new Gson().fromJson(in, List.class);
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "Cannot read the saved tabs in {}", file);
            return;
        }
        if (saved == null) return;
        for (Object entry : saved) {
            try {
                TabDescriptor descriptor = TabKinds.restore((Map) entry);
                if (descriptor != null) descriptor.createHost(editorArea);
            } catch (RuntimeException e) {
                Logger.error(e, "Cannot restore the saved tab {}", entry);
            }
        }
    }

    /**
     * The main window, or null before it is built and after it is gone.
     */
    public static AppContext getCurrent() {
        return current;
    }

    /**
     * Same as {@link #getCurrent()}.
     */
    public static AppContext getInstance() {
        return current;
    }

    /**
     * The program's services for this run, there with or without a main window.
     */
    public static Services getServices() {
        return services;
    }

    /**
     * What the program keeps for the length of a run.
     */
    public static final class Services {

        /** The table layouts of the document views, by view context and source. */
        private final StateStore sessionStore = new StateStore();

        public StateStore getSessionStore() {
            return sessionStore;
        }
    }

    /**
     * The main window's shell, or null when there is no main window.
     */
    public static Shell getShell() {
        return current == null ? null : current.shell;
    }

    /**
     * True from the moment the window is asked to close.
     */
    public boolean isClosing() {
        return closing;
    }

    public void open() {
        shell.open();
    }

    /** Where the connection tree lives. */
    public Composite getTreeArea() {
        return treeArea;
    }

    /**
     * Listeners hear every prompt pushed to the AI Helper; removal is by identity.
     */
    public void addPromptListener(Consumer<PromptEvent> listener) {
        promptListeners.add(listener);
    }

    public void removePromptListener(Consumer<PromptEvent> listener) {
        promptListeners.removeIf(l -> l == listener);
    }

    /**
     * Puts the text into the AI Helper's prompt box.
     */
    public void pushPrompt(String prompt) {
        PromptEvent event = new PromptEvent(prompt);
        promptListeners.forEach(l -> l.accept(event));
    }

    /**
     * Where the selection of the connection tree is read.
     */
    public ConnectionManager getSelectionProvider() {
        return getConnectionManager();
    }

    /**
     * Opens a script tab on the database, for code handed over by origin; onOpen gets the tab.
     * Null when there is no connection.
     */
    public OpenedTab openTab(ConnectionRegistry registry, ConnectionHandle connection, String database,
            String collection, String fileName, String script, SelectionContext selection, Consumer<OpenedTab> onCreate,
            String title, Object source, Consumer<OpenedTab> onOpen, String origin) {
        if (connection == null) return null;
        Logger.info("Opening a script tab on {} for {}", database, origin);
        OpenedTab tab = new OpenedTab(editorArea, connection, database);
        onCreate.accept(tab);
        onOpen.accept(tab);
        return tab;
    }

    /**
     * Opens the aggregation editor on the collection for a pipeline handed over by origin.
     */
    public EditorTab openHelperTab(SelectionContext selection, ConnectionHandle connection, String database,
            String collection, boolean run, String origin) {
        if (connection == null) return null;
        Logger.info("Opening the aggregation editor on {}.{} for {}", database, collection, origin);
        return new AggregationTab(editorArea, new AggregationStageTabFactory(StageEditor.newPreferences(connection, database, collection)));
    }

    public ConnectionManager getConnectionManager() {
        return ConnectionManager.getInstance();
    }

    /**
     * Connects to a saved connection and shows it in the connection tree; a server that cannot be
     * reached gets an error dialog and nothing is added.
     */
    public void openConnection(ConnectionDefinition definition) {
        Exception[] failure = new Exception[1];
        BusyIndicator.showWhile(shell.getDisplay(), () -> {
            try {
                getConnectionManager().open(definition);
            } catch (IOException | MongoException e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            Logger.warn("Cannot connect to {}: {}", definition.getDisplayName(), failure[0].getMessage());
            MessageDialog.openError(shell, "Connection Failed",
                    "Cannot connect to " + definition.getDisplayName() + ".\n\n" + failure[0].getMessage());
        }
    }

    /**
     * Opens a tab on the collection and runs find in it, for a collection double-clicked in the
     * connection tree.
     */
    private void openCollectionNode(CollectionNode node) {
        ConnectionHandle connection = getConnectionManager().getConnection(node.getConnectionNode().getConnection().getId(), true);
        CollectionTab tab = openCollectionTab(connection, node.getDatabaseNode().getName(), node.getCollectionName(), "CONNECTION_TREE");
        if (tab != null) tab.executeQuery(tab.getBatchSize(), 0, false);
    }

    /**
     * Opens a collection tab in the editor area; origin names what asked for it. Null when there
     * is no connection.
     */
    public CollectionTab openCollectionTab(ConnectionHandle connection, String database, String collection, String origin) {
        if (connection == null) return null;
        Logger.info("Opening collection {}.{} for {}", database, collection, origin);
        CollectionTab tab = new CollectionTab(editorArea, connection, database, collection);
        // The area announced the tab from EditorTab's constructor, before it knew its collection.
        tabsChanged();
        return tab;
    }

    public EditorArea getEditorArea() {
        return editorArea;
    }

    /**
     * The document view of the area's active tab, or null.
     */
    public DocumentView getDocumentView(EditorArea area) {
        if (area == null || area.isDisposed()) return null;
        EditorTab tab = area.getActiveTab();
        return tab == null ? null : tab.getDocumentView();
    }
}
