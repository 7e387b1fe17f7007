/*
 * Runs the collection tab against an in-memory MongoDB server that is started once for the class
 * and reached through a connection handle built from a JSON connection definition. Before each
 * test the "items" collection of database "shop" is dropped and refilled with six documents, and a
 * new shell holding a fresh tab is built. After each test that shell is disposed. Tests set query
 * parts on the tab, call run() to execute and wait for the query, then check the loaded ids, the
 * table columns, the status text and the stored documents. The last test builds a whole AppContext
 * and drives the table through the View menu.
 */
package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import app.utils.docsview.DocumentView;
import de.bwaldvogel.mongo.MongoServer;
import stubs.ViewsMemoryBackend;
import t3.utils.SettingsPaths;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.model.ConnectionDefinition;
import t3.utils.docsview.tableview.TableColumn;
import t3.utils.docsview.tableview.TableViewer;
import t3.utils.widgets.editor.EditorArea;

class CollectionTabTest {

    /**
     * Shared by every test: created in startServer and closed only in stopServer, so no test may
     * close the connection itself.
     */
    static MongoServer server;
    static ConnectionHandle connection;
    Display display;
    Shell shell;
    CollectionTab tab;

    @BeforeAll
    static void startServer() throws Exception {
        // The backend comes from the test stubs; the view test at the end sends a create command
        // with viewOn to this same server.
        server = new MongoServer(new ViewsMemoryBackend());
        // The bound address supplies the port that is written into the connection definition
        // below.
        InetSocketAddress address = server.bind();
        // A random id per run, with host and port taken from the server just bound; load returns a
        // list, of which the single entry is used.
        String json = "[{\"id\": \"" + UUID.randomUUID() + "\", \"name\": \"Test\", \"host\": \"127.0.0.1\", \"port\": " + address.getPort() + "}]";
        connection = new ConnectionHandle(ConnectionDefinition.load(new StringReader(json)).get(0));
        connection.connect();
    }

    @AfterAll
    static void stopServer() {
        // The client is closed before the server shuts down, so it is not left talking to a
        // stopped server.
        connection.close();
        server.shutdownNow();
    }

    @BeforeEach
    void open() {
        MongoCollection<Document> items = items();
        // Dropping and reinserting gives each test the same six documents, whatever edits earlier
        // tests wrote.
        items.drop();
        for (int i = 1; i <= 6; i++) {
            // For i = 4 this stores {_id: 4, name: "item 4", kind: "even", size: {w: 4, h: 40},
            // tags: ["t4", "x"]}, so the even documents are 2, 4 and 6.
            items.insertOne(new Document("_id", i).append("name", "item " + i).append("kind", i % 2 == 0 ? "even" : "odd")
                    .append("size", new Document("w", i).append("h", 10 * i)).append("tags", List.of("t" + i, "x")));
        }
        display = Display.getDefault();
        shell = new Shell(display);
        shell.setLayout(new FillLayout());
        shell.setSize(1000, 700);
        // The tab sits in its own EditorArea inside the shell and opens shop.items over the shared
        // connection.
        tab = new CollectionTab(new EditorArea(shell, SWT.NONE), connection, "shop", "items");
        // Laying out the shell before any query gives the table viewer real sizes.
        shell.layout(true, true);
    }

    @AfterEach
    void close() {
        shell.dispose();
    }

    static MongoCollection<Document> items() {
        return connection.getDatabase("shop").getCollection("items");
    }

    void run() {
        // Waits in the loop below for the query to finish. The loop condition itself calls
        // readAndDispatch, so one pass can dispatch two events. The loop ends once the tab is idle
        // and no events are pending, or after 10 seconds, after which the assertions see whatever
        // was loaded.
        tab.executeQuery(50, 0, false);
        long end = System.currentTimeMillis() + 10000;
        while ((tab.isRunning() || display.readAndDispatch()) && System.currentTimeMillis() < end) {
            display.readAndDispatch();
        }
    }

    List<Object> ids() {
        // The _id of each document in the order the panel holds them.
        return tab.getDocsPanel().getDocuments().stream().map(d -> d.resolveValue("_id")).collect(Collectors.toList());
    }

    TableViewer viewer() {
        // Relies on the table viewer being the second child of the docs view; if the view's
        // children change order this cast fails.
        return (TableViewer) tab.getDocsPanel().getDocsView().getChildren()[1];
    }

    void select(int row) {
        // Selects the node of the record at the given row index, which the step and copy actions
        // then act on.
        viewer().selectField(viewer().getRecords().get(row).getNode());
    }

    @Test
    void findsWithFilterProjectionSortSkipAndLimit() {
        tab.setFilter("{ kind: 'even' }");
        tab.setProjection("{ name: 1 }");
        tab.setSort("{ _id: -1 }");
        tab.setSkip(1);
        tab.setLimit(2);
        run();
        assertEquals(List.of(4, 2), ids());
        // With projection { name: 1 }, _id is kept as well, so exactly these two columns show.
        assertEquals(List.of("_id", "name"), tab.getDocsPanel().getDocsView().getColumns().stream()
                .map(c -> ((TableColumn) c).getName()).collect(Collectors.toList()));
        assertTrue(tab.getStatus().startsWith("Documents 1-2"), tab.getStatus());
    }

    @Test
    void aQueryThatDoesNotParseIsShownAndTheTabKeepsWorking() {
        // The filter lacks its closing brace. The status names the filter part and no documents
        // are loaded. The same tab then runs a valid odd filter and returns 1, 3, 5.
        tab.setFilter("{ kind: 'even' ");
        run();
        assertTrue(tab.getStatus().startsWith("Filter:"), tab.getStatus());
        assertTrue(ids().isEmpty());
        tab.setFilter("{ kind: 'odd' }");
        run();
        assertEquals(List.of(1, 3, 5), ids());
    }

    @Test
    void editsAndTheirUndoAreWrittenToTheCollection() {
        tab.setProjection("{ name: 1 }");
        run();
        TableViewer viewer = viewer();
        // Column 1 is "name", since the projection leaves _id and name; record 0 is the document
        // with _id 1, as the checks below expect.
        viewer.setCellValue(viewer.getRecords().get(0), (TableColumn) viewer.getColumns().get(1), "renamed");
        assertEquals("renamed", items().find(Filters.eq("_id", 1)).first().get("name"));
        // Only the edited field is written, so tags survives even though the projection hid it
        // from the table.
        assertEquals(List.of("t1", "x"), items().find(Filters.eq("_id", 1)).first().get("tags"), "fields outside the projection stay");
        // Undo writes the previous value back to the collection, not just to the table.
        viewer.undo();
        assertEquals("item 1", items().find(Filters.eq("_id", 1)).first().get("name"));
    }

    @Test
    void undoingARefusedPasteKeepsTheDocumentWithItsId() {
        run();
        // Copying row 0 and pasting it yields a second document with _id 1, and the status shows
        // the save was refused.
        select(0);
        viewer().copyRows();
        viewer().pasteRows();
        assertTrue(tab.getStatus().startsWith("Could not save"), tab.getStatus());
        // Undoing the refused paste must not remove the original _id 1 document: the count stays 6
        // and all ids are still listed.
        viewer().undo();
        assertEquals(6, items().countDocuments());
        assertEquals(List.of(1, 2, 3, 4, 5, 6), ids());
    }

    @Test
    void aRefusedChangeOfAViewKeepsTheDocumentWithItsStoredValues() {
        // A view "evens" over items that matches kind even; MongoDB views are read-only, so the
        // edit below is refused.
        connection.getDatabase("shop").runCommand(new Document("create", "evens").append("viewOn", "items")
                .append("pipeline", List.of(new Document("$match", new Document("kind", "even")))));
        // The tab from open() stays in the shell and is disposed with it after the test.
        tab = new CollectionTab(new EditorArea(shell, SWT.NONE), connection, "shop", "evens");
        run();
        viewer().setCellValue(viewer().getRecords().get(0), (TableColumn) viewer().getColumns().get(1), "renamed");
        assertTrue(tab.getStatus().startsWith("Could not save"), tab.getStatus());
        assertEquals(List.of(2, 4, 6), ids());
        // The refused edit leaves the table row showing the stored name, not "renamed".
        assertEquals("item 2", tab.getDocsPanel().getDocuments().get(0).resolveValue("name"));
    }

    Map<String, MenuItem> showView() {
        // Sending SWT.Show runs the menu's show listeners, which set the items' enabled and
        // checked states before they are read. Separators are dropped. Each key is the text before
        // the tab, with & removed, so "&Table View\tCtrl+2" becomes "Table View".
        for (MenuItem item : AppContext.getShell().getMenuBar().getItems()) {
            if (item.getText().replace("&", "").equals("View")) {
                item.getMenu().notifyListeners(SWT.Show, new Event());
                return Arrays.stream(item.getMenu().getItems()).filter(i -> (i.getStyle() & SWT.SEPARATOR) == 0)
                        .collect(Collectors.toMap(i -> i.getText().split("\t")[0].replace("&", ""), i -> i));
            }
        }
        throw new AssertionError("no View menu");
    }

    void choose(String name) {
        MenuItem item = showView().get(name);
        // notifyListeners does not check the enabled state, so this assertion stops a test from
        // choosing an item a user could not.
        assertTrue(item.isEnabled(), name + " is disabled");
        item.notifyListeners(SWT.Selection, new Event());
    }

    @Test
    void theViewMenuSwitchesModesStepsAndRefreshesTheDocument(@TempDir Path home) {
        // Points settings at the temp dir so the AppContext reads and writes nothing outside it;
        // cleared in finally.
        System.setProperty(SettingsPaths.HOME_PROPERTY, home.toString());
        AppContext app = new AppContext(display);
        try {
            tab = app.openCollectionTab(connection, "shop", "items", "test");
            run();
            DocumentView view = app.getDocumentView(app.getEditorArea());
            choose("JSON View");
            // Checks both the view state and the check mark on the menu item.
            assertTrue(view.isJsonViewActive() && showView().get("JSON View").getSelection());
            choose("Tree View");
            assertTrue(view.isTreeViewActive());
            choose("Table View");
            assertTrue(view.isTableViewActive());

            select(0);
            // Focusing the nested "size" column and stepping in keeps all six rows but replaces
            // the columns with that document's fields, w and h.
            assertTrue(viewer().focusColumn("size"));
            choose("Step Into Column");
            assertEquals(6, viewer().getCount());
            assertEquals(List.of("w", "h"), viewer().getColumns().stream().map(c -> ((TableColumn) c).getName()).collect(Collectors.toList()));
            assertTrue(viewer().focusColumn("w"));
            // Stepping into a cell is disabled on "w", which holds a number.
            assertFalse(showView().get("Step Into Cell").isEnabled());
            choose("Step Out");
            // Back at the top level there is nothing left to step out of.
            assertFalse(showView().get("Step Out").isEnabled());
            // Row 1 holds _id 2, whose tags ["t2", "x"] become two rows when stepped into.
            select(1);
            assertTrue(viewer().focusColumn("tags"));
            choose("Step Into Cell");
            assertEquals(2, viewer().getCount());
            choose("Step Out");

            // Changed in the collection behind the tab's back; the tab shows "changed" only after
            // Refresh Document reloads the selected document.
            items().updateOne(Filters.eq("_id", 1), new Document("$set", new Document("name", "changed")));
            select(0);
            choose("Refresh Document");
            assertEquals("changed", tab.getDocsPanel().getDocuments().get(0).resolveValue("name"));
        } finally {
            // Done in finally so a failed assertion does not leave the main shell or the home
            // property behind.
            AppContext.getShell().dispose();
            System.clearProperty(SettingsPaths.HOME_PROPERTY);
        }
    }
}
