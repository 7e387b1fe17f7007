/*
 * Drives the task monitor panel against an in-process server. Before each test the server is
 * started, the settings home is pointed at a temporary directory, and the application context is
 * built with a connection opened to the server. After each test these steps are undone. One test
 * opens the monitor from the connection tree's menu, watches client connections appear, expire and
 * disappear on timed refreshes, checks pause, resume and stop, and restores the tab from its saved
 * descriptor. Other tests cover filtering, JSON export and clearing, record equality across
 * refreshes, and reading the interval field.
 */
package t3.eldanex.gui.taskmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bson.BsonArray;
import org.bson.BsonString;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.eldanex.gui.AppContext;
import de.bwaldvogel.mongo.MongoServer;
import stubs.CurrentOpBackend;
import t3.model.tree.nodes.LockableConnectionNode;
import t3.utils.SettingsPaths;
import t3.utils.connman.model.ConnectionDefinition;
import t3.utils.document.ColorProvider;
import t3.utils.tabs.TabKinds;
import t3.utils.widgets.editor.DescriptorTab;

/**
 * The Task Monitor against the in-process MongoDB stand-in, which answers currentOp from its open
 * connections.
 */
class TaskMonitorTest {

    /**
     * A fresh directory per test serves as the settings home.
     */
    @TempDir
    Path home;
    MongoServer server;
    String uri;
    AppContext app;
    ConnectionDefinition definition;

    @BeforeEach
    void start() throws Exception {
        server = new MongoServer(new CurrentOpBackend());
        // bind picks a free port, and both the client URI and the connection definition use it.
        int port = server.bind().getPort();
        uri = "mongodb://127.0.0.1:" + port;
        // The home property is set before the application context is built.
        System.setProperty(SettingsPaths.HOME_PROPERTY, home.toString());
        app = new AppContext(Display.getDefault());
        // A one-element JSON array with a random id defines the connection to the local server.
        definition = ConnectionDefinition.load(new StringReader("[{\"id\": \"" + UUID.randomUUID()
                + "\", \"name\": \"Stand-in\", \"host\": \"127.0.0.1\", \"port\": " + port + "}]")).get(0);
        app.getConnectionManager().open(definition);
    }

    @AfterEach
    void stop() {
        // Closes the connection opened in start before the context's shell is disposed and the
        // server is shut down.
        app.getConnectionManager().getConnection(definition.getId(), false).close();
        AppContext.getShell().dispose();
        System.clearProperty(SettingsPaths.HOME_PROPERTY);
        server.shutdownNow();
    }

    /**
     * Pumps the SWT event loop until the condition holds and fails after 15 seconds. When no event
     * was waiting it sleeps 20 ms instead of busy-looping. Events are dispatched here because the
     * test runs on the display thread.
     */
    static void spinUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            if (!Display.getDefault().readAndDispatch()) Thread.sleep(20);
        }
    }

    /**
     * Returns the panel's current records whose document contains the text, read straight from the
     * panel's records field.
     */
    static List<SessionRecord> containing(TaskMonitorPanel panel, String text) {
        return panel.records.stream().filter(record -> record.document.containsText(text, false)).toList();
    }

    /**
     * Runs one find on shop.<collection>, so the server holds a connection whose command names
     * that collection. The caller owns the client and must close it.
     */
    static MongoClient clientRunning(String uri, String collection) {
        MongoClient client = MongoClients.create(uri);
        client.getDatabase("shop").getCollection(collection).find().first();
        return client;
    }

    @Test
    void treeActionOpensAMonitorThatListsEachClientAndExpiresClosedOnes() throws Exception {
        // As Main does it.
        app.getConnectionManager().addConnectionAction("Task Monitor", TaskMonitorTab::open);
        Tree tree = (Tree) app.getTreeArea().getChildren()[0];
        // Selects the last item in the connection tree, the connection opened in start, before
        // showing its menu.
        tree.setSelection(tree.getItem(tree.getItemCount() - 1));
        Menu menu = tree.getMenu();
        // The Show event makes the menu build its items, so the Task Monitor action can be found
        // among them.
        menu.notifyListeners(SWT.Show, new Event());
        MenuItem action = List.of(menu.getItems()).stream().filter(item -> item.getText().equals("Task Monitor")).findFirst().orElseThrow();
        action.notifyListeners(SWT.Selection, new Event());
        DescriptorTab tab = (DescriptorTab) app.getEditorArea().getActiveTab();
        TaskMonitorPanel panel = (TaskMonitorPanel) tab.getComponent();
        assertTrue(panel.isRunning());
        // The new interval and expiry take effect only once apply is called.
        panel.intervalField.setText("1 sec");
        panel.expiryField.setText("3");
        panel.apply();

        // alpha stays outside the try block because it is closed partway through to watch its
        // record expire.
        MongoClient alpha = clientRunning(uri, "alpha");
        try (MongoClient beta = clientRunning(uri, "beta")) {
            // The timer's refreshes find each client's connection with the command it ran.
            spinUntil(() -> containing(panel, "alpha").size() == 1 && containing(panel, "beta").size() == 1);
            alpha.close();
            // After alpha's connection closes, its record stays for a while, marked expired and
            // coloured, while beta's stays unexpired. The record is then dropped once the expiry
            // runs out.
            spinUntil(() -> containing(panel, "alpha").stream().anyMatch(record -> Boolean.TRUE.equals(record.document.getField("expired"))));
            assertTrue(containing(panel, "alpha").get(0).document.getAttachment(ColorProvider.class).isPresent());
            assertEquals(Boolean.FALSE, containing(panel, "beta").get(0).document.getField("expired"));
            spinUntil(() -> containing(panel, "alpha").isEmpty());

            // Paused, refreshes change nothing; stopped, the timer is gone.
            panel.pause();
            // Identity checks: a refresh while paused keeps the very same list, and resume
            // replaces it.
            List<SessionRecord> frozen = panel.records;
            panel.refresh();
            assertSame(frozen, panel.records);
            panel.resume();
            assertFalse(frozen == panel.records);
            panel.stop();
            assertFalse(panel.isRunning());
        }

        // Saved as JSON and restored by type, the tab watches the same connection at the same interval.
        TabKinds.register("TaskMonitorTab", TaskMonitorTab::new);
        // The round trip through JSON text gives the map the value types Gson produces, such as
        // numbers as doubles, as if it had been read from disk.
        Map saved = new Gson().fromJson(new Gson().toJson(tab.getDescriptor().toMap()), Map.class);
        TaskMonitorPanel restored = (TaskMonitorPanel) new DescriptorTab(app.getEditorArea(), TabKinds.restore(saved)).getComponent();
        assertEquals(1, restored.intervalSeconds());
        // The restored panel shares the panel's connection object rather than opening another.
        assertSame(panel.getConnection(), restored.getConnection());
    }

    @Test
    void filterExportAndClear() throws Exception {
        TaskMonitorPanel panel = (TaskMonitorPanel) TaskMonitorTab.open(new LockableConnectionNode(definition)).getComponent();
        // With the timer stopped, records change only through the filter, refresh and clear calls
        // below.
        panel.stop();
        try (MongoClient alpha = clientRunning(uri, "alpha"); MongoClient beta = clientRunning(uri, "beta")) {
            // setFilter applies at once: without a refresh, only beta's record remains.
            panel.setFilter("beta");
            assertEquals(1, panel.records.size());
            assertEquals(panel.records, containing(panel, "beta"));

            // Toggling turns the filter off, and the refresh then brings alpha's record back.
            panel.toggleFilter();
            panel.refresh();
            assertEquals(1, containing(panel, "alpha").size());

            Path file = home.resolve("ops.json");
            panel.exportTo(file);
            BsonArray exported = BsonArray.parse(Files.readString(file));
            assertEquals(panel.records.size(), exported.size());
            // The empty-string default keeps get from returning null for entries whose command has
            // no find key.
            assertTrue(exported.stream().anyMatch(entry -> entry.asDocument().getDocument("command").get("find", new BsonString("")).equals(new BsonString("alpha"))));

            panel.clear();
            assertTrue(panel.records.isEmpty());
        }
    }

    @Test
    void recordsMatchAcrossRefreshesWhateverTheirExpiry() {
        // A currentOp-style entry. The records built from it differ only in secs_running, in the
        // expired mark, or in active.
        Document entry = new Document("opid", 7L).append("active", false).append("client", "127.0.0.1:5000")
                .append("connectionId", 3).append("desc", "conn3").append("threadId", "21").append("secs_running", 4L);
        SessionRecord live = new SessionRecord(TaskMonitorPanel.toDocumentNode(entry));
        SessionRecord expired = new SessionRecord(TaskMonitorPanel.toDocumentNode(new Document(entry).append("secs_running", 9L)));
        expired.markExpired();
        // Equality and hash ignore secs_running and the expired mark, so a session is matched
        // across refreshes. A change in active makes a different record.
        assertEquals(live, expired);
        assertEquals(live.hashCode(), expired.hashCode());
        assertNotEquals(live, new SessionRecord(TaskMonitorPanel.toDocumentNode(new Document(entry).append("active", true))));
    }

    @Test
    void intervalTakesSecondsWithOrWithoutUnit() {
        // The interval takes a bare number or one with a "sec" suffix. Any other unit or any
        // non-number is invalid.
        TimeFilter filter = new TimeFilter(null);
        assertTrue(filter.isValid("30"));
        assertTrue(filter.isValid("30 sec"));
        assertFalse(filter.isValid("abc"));
        assertFalse(filter.isValid("30 min"));
    }
}
