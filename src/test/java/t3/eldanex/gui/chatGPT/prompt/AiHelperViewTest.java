/*
 * Tests the AI Helper view against an in-memory MongoDB server with orders and customers in shop
 * and leads in crm. It also uses a local AI provider stub, which the saved OpenAI settings point
 * at. The server, connection and stub are started once for the class. Each test gets its own
 * settings home and AppContext and disposes every shell afterwards. Dialogs are opened without
 * blocking and driven by firing listeners on controls found by their text. Views are opened into
 * the editor area and later restored through TabKinds from the map their tab saved.
 */
package t3.eldanex.gui.chatGPT.prompt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.AppContext;
import app.eldanex.gui.CollectionTab;
import com.google.gson.Gson;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import stubs.AiProviderStub;
import t3.eldanex.gui.chatGPT.schema.SchemaSet;
import t3.utils.SettingsPaths;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.model.ConnectionDefinition;
import t3.utils.export.scan.SchemaScanJob;
import t3.utils.settings.ai.AiProvider;
import t3.utils.settings.ai.AiProviders;
import t3.utils.tabs.TabKinds;
import t3.utils.widgets.editor.DescriptorTab;
import t3.utils.widgets.editor.EditorTab;

/**
 * The AI Helper view of a collection tab: its sources, Select Collections, field selection,
 * asking through the AI Helper controller, and its state kept with its tab.
 */
class AiHelperViewTest {

    /**
     * These are shared by every test, started in startServers and stopped in stopServers.
     */
    static MongoServer server;
    static ConnectionHandle connection;
    static AiProviderStub provider;

    /**
     * Each test gets a fresh directory: start points the settings home at it and stop clears the
     * property, so provider settings saved in one test do not reach the next.
     */
    @TempDir
    Path home;
    Display display;
    AppContext app;

    @BeforeAll
    static void startServers() throws Exception {
        server = new MongoServer(new MemoryBackend());
        InetSocketAddress address = server.bind();
        String json = "[{\"id\": \"" + UUID.randomUUID() + "\", \"name\": \"Shop server\", \"host\": \"127.0.0.1\", \"port\": " + address.getPort() + "}]";
        connection = new ConnectionHandle(ConnectionDefinition.load(new StringReader(json)).get(0));
        connection.connect();
        // Collections in two databases let the picker offer both, and the picker must then refuse
        // a mixed selection.
        connection.getDatabase("shop").getCollection("orders").insertOne(new Document("_id", 1).append("total", 120).append("status", "shipped"));
        connection.getDatabase("shop").getCollection("customers").insertOne(new Document("_id", 1).append("name", "Ann"));
        connection.getDatabase("crm").getCollection("leads").insertOne(new Document("_id", 1).append("email", "a@b.c"));
        // The connection is registered with the connection manager, so views and dialogs that hold
        // only its id can find it.
        ConnectionManager.getInstance().getRegistry().add(connection);
        // The stub is given the server's MongoDB address and started once; the tests reach it on
        // the port it reports.
        provider = new AiProviderStub(0, "mongodb://127.0.0.1:" + address.getPort());
        provider.start();
    }

    @AfterAll
    static void stopServers() {
        provider.stop();
        connection.close();
        server.shutdownNow();
    }

    @BeforeEach
    void start() {
        System.setProperty(SettingsPaths.HOME_PROPERTY, home.toString());
        // The OpenAI provider is saved with the stub's URL and a model name, so Submit sends its
        // request to the stub.
        AiProviders.getInstance().save(AiProvider.OPENAI, "http://127.0.0.1:" + provider.getPort() + "/v1", "stub-model", "");
        display = Display.getDefault();
        app = new AppContext(display);
    }

    @AfterEach
    void stop() {
        // Every shell is disposed here, including dialogs opened without blocking and the app's
        // window.
        for (Shell shell : display.getShells()) shell.dispose();
        System.clearProperty(SettingsPaths.HOME_PROPERTY);
    }

    /**
     * Polls until the condition holds or ten seconds pass, dispatching events and sleeping until
     * the next event whenever the queue is idle. If the condition never held, the final assertion
     * fails with "timed out".
     */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) display.sleep();
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    /**
     * Walks depth first: each composite comes before its own children, and the stream covers all
     * descendants, not only direct children.
     */
    static Stream<Control> controls(Composite parent) {
        return Arrays.stream(parent.getChildren())
                .flatMap(c -> c instanceof Composite ? Stream.concat(Stream.of(c), controls((Composite) c)) : Stream.of(c));
    }

    /**
     * Returns the first button with exactly that text; if there is none, get throws and the test
     * fails.
     */
    static Button button(Composite parent, String text) {
        return (Button) controls(parent).filter(c -> c instanceof Button && text.equals(((Button) c).getText())).findFirst().get();
    }

    @Test
    void selectCollectionsRefusesTwoDatabasesAndAcceptsOne() {
        Shell parent = AppContext.getShell();
        List<SchemaScanJob> preselected = List.of(new SchemaScanJob(connection.getId(), "shop", "orders"),
                new SchemaScanJob(connection.getId(), "crm", "leads"));
        CollectionPickerDialog dialog = new CollectionPickerDialog(parent, connection.getId(), preselected);
        dialog.setBlockOnOpen(false);
        // Without blocking, open returns at once, so the dialog's controls can be driven from
        // here.
        dialog.open();
        Tree tree = (Tree) controls(dialog.getShell()).filter(c -> c instanceof Tree).findFirst().get();
        Button select = button(dialog.getShell(), "Select");

        // Collections from shop and crm together leave Select disabled, while two collections from
        // shop enable it.
        select(tree, "orders", "leads");
        assertFalse(select.isEnabled());
        select(tree, "orders", "customers");
        assertTrue(select.isEnabled());

        // Firing Select ends the dialog with the sources from the selection, which are read back
        // sorted by collection name.
        select.notifyListeners(SWT.Selection, new Event());
        assertEquals(16, dialog.getReturnCode());
        assertEquals(List.of("customers", "orders"),
                dialog.getSelectedSources().stream().map(s -> ((SchemaScanJob) s).getCollectionName()).sorted().toList());
    }

    /**
     * open adds a new tab and makes it active, and that tab's DescriptorTab component is the
     * view's state.
     */
    AiHelperState openView(EditorTab tab) {
        AiHelperState.open(tab);
        return (AiHelperState) ((DescriptorTab) app.getEditorArea().getActiveTab()).getComponent();
    }

    static List<String> sources(AiHelperState view) {
        return view.sourcePanel.getSources().stream().map(SchemaScanJob::getCollectionName).toList();
    }

    static ToolItem toolItem(Composite parent, String text) {
        // Searches inside every ToolBar among the descendants, because tool items are not controls
        // and controls does not return them.
        return controls(parent).filter(c -> c instanceof ToolBar).flatMap(c -> Arrays.stream(((ToolBar) c).getItems()))
                .filter(i -> text.equals(i.getText())).findFirst().get();
    }

    @Test
    void viewOfCollectionTabAsksAboutItsCollection() {
        // The collection tab's collection is the view's only source, and the details text names
        // its database and connection.
        AiHelperState view = openView(new CollectionTab(app.getEditorArea(), connection, "shop", "orders"));
        assertNotNull(view.sourcePanel.collectionSelector);
        assertEquals(List.of("orders"), sources(view));
        assertTrue(view.details.getText().contains("database 'shop' on 'Shop server': orders"), view.details.getText());

        view.actionPanel.prompt.setText("In orders, total over 100");
        // Submit sends the prompt to the stub. The answer arrives later, so waitFor dispatches
        // events until a conversation is shown.
        button(view.root, "Submit").notifyListeners(SWT.Selection, new Event());
        waitFor(() -> !view.answer.getShownConversations().isEmpty());
        assertTrue(view.answer.getShownConversations().get(0).answer().contains("db.orders.find"));
    }

    @Test
    void fieldsNeedOneSelectedAndStateIsRestoredWithItsTab() {
        AiHelperState view = openView(new CollectionTab(app.getEditorArea(), connection, "shop", "orders"));
        EditorTab viewTab = app.getEditorArea().getActiveTab();
        SchemaSet scanned = view.scanSources();
        FieldSelectionDialog dialog = new FieldSelectionDialog(view, AppContext.getShell(), scanned, s -> {}, scanned);
        dialog.setBlockOnOpen(false);
        dialog.open();
        toolItem(dialog.getShell(), "Exclude All").notifyListeners(SWT.Selection, new Event());
        boolean[] warned = {false};
        // The warning is modal, so the OK click below does not return until the warning closes.
        // This runnable is queued first, runs inside the warning's event loop, records that the
        // warning appeared and closes it.
        display.asyncExec(() -> Arrays.stream(display.getShells()).filter(w -> "No fields selected".equals(w.getText()))
                .forEach(w -> { warned[0] = true; w.close(); }));
        button(dialog.getShell(), "OK").notifyListeners(SWT.Selection, new Event());
        assertTrue(warned[0]);
        // With no fields selected, nothing is stored and the field dialog stays open.
        assertNull(view.promptSchema);
        assertFalse(dialog.getShell().isDisposed());

        toolItem(dialog.getShell(), "Include All").notifyListeners(SWT.Selection, new Event());
        button(dialog.getShell(), "OK").notifyListeners(SWT.Selection, new Event());
        // Including all fields and confirming stores the orders fields, keyed by collection, and
        // lists them in the details text with their types.
        assertEquals(Set.of("orders"), view.promptFields.keySet());
        assertTrue(view.details.getText().contains("- total: Integer"), view.details.getText());
        view.actionPanel.prompt.setText("total over 100");
        // A conversation is set directly, so the restored view can be checked for it without a new
        // request.
        view.controller.setConversations(List.of(new t3.eldanex.gui.chatGPT.model.Conversation("lamps?", "One.")));
        // persist is called before the descriptor is read, so the saved map holds the prompt and
        // conversation set just above.
        view.persist();

        // The map goes through JSON the way a saved tab's map would. All tabs are then closed, so
        // the restored view is built on its own.
        Map saved = new Gson().fromJson(new Gson().toJson(viewTab.getDescriptor().toMap()), Map.class);
        app.getEditorArea().getTabs().forEach(t -> t.close(true));
        // Registering AiHelpComposite's type lets TabKinds.restore build it from the saved map,
        // and createHost opens it in the editor area.
        TabKinds.register(new AiHelpComposite().getType(), AiHelpComposite::new);
        AiHelperState restored = (AiHelperState) TabKinds.restore(saved).createHost(app.getEditorArea()).getComponent();
        assertEquals("total over 100", restored.actionPanel.prompt.getRawText());
        assertEquals(List.of("orders"), sources(restored));
        assertEquals(view.preferences.get("stateKey"), restored.preferences.get("stateKey"));
        assertEquals(view.promptSchema.toPromptContext(), restored.promptSchema.toPromptContext());
        assertEquals("lamps?", restored.answer.getShownConversations().get(0).question());
    }

    @Test
    void restoredViewOfClosedConnectionKeepsItsSourcesValid() {
        // The id is random and belongs to no registered connection, as for a tab saved while its
        // connection was closed. The view still lists orders as its source, and its export source
        // reports no validation error.
        Map<String, Object> saved = new java.util.HashMap<>(Map.of(AiHelperState.CONNECTION_ID, UUID.randomUUID().toString(),
                AiHelperState.DATABASE, "shop", AiHelperState.COLLECTION, "orders"));
        new DescriptorTab(app.getEditorArea(), new AiHelpComposite(saved));
        AiHelperState view = (AiHelperState) ((DescriptorTab) app.getEditorArea().getActiveTab()).getComponent();
        assertEquals(List.of("orders"), sources(view));
        assertNull(view.sourcePanel.createExportSource().getValidationError());
    }

    /**
     * Selects every collection item, one level below each database item, whose text is among the
     * names. Selection is then fired by hand, because setSelection sends no event, so the dialog
     * updates its Select button.
     */
    static void select(Tree tree, String... names) {
        List<TreeItem> items = new ArrayList<>();
        for (TreeItem database : tree.getItems()) {
            for (TreeItem collection : database.getItems()) {
                if (Arrays.asList(names).contains(collection.getText())) items.add(collection);
            }
        }
        tree.setSelection(items.toArray(new TreeItem[0]));
        tree.notifyListeners(SWT.Selection, new Event());
    }
}
