/*
 * Starts an in-process MongoDB server on a free port and an AppContext whose settings live under a
 * temp dir. It checks that the Connect submenu lists the saved connection names in order. It then
 * connects through the selection listener, creates two collections in "shop" on that server, and
 * expands the tree nodes to find them. Teardown disposes the main shell, clears the home property
 * and shuts the server down.
 */
package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.SettingsPaths;
import t3.utils.connman.model.ConnectionDefinition;

/**
 * File › Connect and the connection tree, against an in-process MongoDB server.
 */
class ConnectMenuTest {

    @TempDir
    Path home;
    MongoServer server;
    AppContext app;

    @AfterEach
    void stop() {
        // The shell can be null here if the AppContext was never built.
        if (AppContext.getShell() != null) AppContext.getShell().dispose();
        System.clearProperty(SettingsPaths.HOME_PROPERTY);
        server.shutdownNow();
    }

    static String[] texts(TreeItem[] items) {
        return Arrays.stream(items).map(TreeItem::getText).toArray(String[]::new);
    }

    static TreeItem expand(Tree tree, TreeItem item) {
        // SWT's setExpanded sends no Expand event, so one is sent by hand to let the tree's
        // listener fill the children; only then is the item expanded.
        Event event = new Event();
        event.item = item;
        tree.notifyListeners(SWT.Expand, event);
        item.setExpanded(true);
        return item;
    }

    @Test
    void connectShowsTheServersDatabasesAndCollectionsInTheTree() {
        server = new MongoServer(new MemoryBackend());
        int port = server.bind().getPort();
        System.setProperty(SettingsPaths.HOME_PROPERTY, home.toString());
        app = new AppContext(Display.getDefault());

        // One Connect item per saved connection.
        MenuItem connect = app.menuBarManager.fileMenu.getItem(0);
        assertEquals("&Connect", connect.getText());
        // The saved names, in the connection manager's order, must match the submenu items one for
        // one.
        List<String> saved = app.getConnectionManager().getDefinitions().stream().map(ConnectionDefinition::getName).toList();
        assertEquals(saved, Arrays.stream(connect.getMenu().getItems()).map(MenuItem::getText).toList());

        ConnectionDefinition definition = ConnectionDefinition.load(new StringReader("[{\"id\": \"" + UUID.randomUUID()
                + "\", \"name\": \"Stand-in\", \"host\": \"127.0.0.1\", \"port\": " + port + "}]")).get(0);
        // The listener is called directly, with a null event, as the Connect item would call it.
        new ConnectionSelectionListener(app.menuBarManager, definition).widgetSelected(null);
        // Inserting a document creates the database and collection on the server, so the tree
        // finds them on expand.
        app.getConnectionManager().getConnection(definition.getId(), false).getDatabase("shop")
                .getCollection("orders").insertOne(new Document("total", 3));
        app.getConnectionManager().getConnection(definition.getId(), false).getDatabase("shop")
                .getCollection("customers").insertOne(new Document("name", "Ada"));

        Tree tree = (Tree) app.getTreeArea().getChildren()[0];
        // The newly connected definition is the last top-level node.
        TreeItem connection = tree.getItem(tree.getItemCount() - 1);
        assertEquals("Stand-in", connection.getText());
        assertNotNull(connection.getImage());
        TreeItem shop = Arrays.stream(expand(tree, connection).getItems())
                .filter(item -> item.getText().equals("shop")).findFirst().orElseThrow();
        // Listed customers before orders, the reverse of the insertion order.
        assertEquals(List.of("customers", "orders"), List.of(texts(expand(tree, shop).getItems())));
        // The connection is closed here, before stop() shuts the server down.
        app.getConnectionManager().getConnection(definition.getId(), false).close();
    }
}
