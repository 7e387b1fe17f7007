/*
 * Exercises the connection manager against an in-memory MongoDB server that is started once for
 * the whole class and seeded with two collections in a "shop" database. Each test parses a
 * one-element JSON array into a ConnectionDefinition and wraps it in a ConnectionManager. The
 * tests then check opening and reusing handles, opening lazily by id, refusing unreachable servers
 * and re-checking a server that has gone away. The last two tests use only a temporary folder and
 * read or create connections.json through ConnectionManager.load.
 */
package t3.utils.connman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.MongoException;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.eldanex.gui.prefs.ConnectionSettings.ServerType;
import t3.utils.connman.model.ConnectionDefinition;

class ConnectionManagerTest {

    /**
     * Shared by every test: startServer starts it and stopServer shuts it down, so all tests
     * connect to one listener on one port.
     */
    static MongoServer server;
    static int port;

    @BeforeAll
    static void startServer() {
        server = new MongoServer(new MemoryBackend());
        InetSocketAddress address = server.bind();
        port = address.getPort();
        // The seeder uses its own random id, so it is not the definition of any test. It is closed
        // in finally, so only the inserted data remains.
        ConnectionHandle seeder = new ConnectionHandle(definition(UUID.randomUUID(), port));
        try {
            seeder.connect();
            // The first test expects exactly these two collection names back, customers then
            // orders.
            seeder.getDatabase("shop").getCollection("customers").insertOne(new Document("name", "Ada"));
            seeder.getDatabase("shop").getCollection("orders").insertOne(new Document("total", 3));
        } catch (Exception e) {
            // Any failure while seeding aborts the whole class instead of letting each test fail
            // later on missing data.
            throw new IllegalStateException(e);
        } finally {
            seeder.close();
        }
    }

    @AfterAll
    static void stopServer() {
        server.shutdownNow();
    }

    /**
     * Parses the same JSON form the settings file uses, giving only id, name, host and port, so
     * every other setting takes the loader's default.
     */
    static ConnectionDefinition definition(UUID id, int port) {
        String json = "[{\"id\": \"" + id + "\", \"name\": \"Test\", \"host\": \"127.0.0.1\", \"port\": " + port + "}]";
        return ConnectionDefinition.load(new StringReader(json)).get(0);
    }

    /**
     * Port 0 lets the operating system pick an unused port. The socket is closed on return, so
     * nothing listens there and a connection to it is refused.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void openListsDatabasesAndCollectionsAndKeepsTheConnection() throws Exception {
        ConnectionDefinition definition = definition(UUID.randomUUID(), port);
        ConnectionManager manager = new ConnectionManager(List.of(definition));

        // open connects and registers the handle under the definition's id.
        ConnectionHandle handle = manager.open(definition);

        assertTrue(handle.isConnected());
        assertTrue(handle.getDatabaseNames().contains("shop"));
        // The collection-name cache is filled only by a fetch: it is null before
        // fetchCollectionNames runs and then holds the same list the fetch produced.
        assertNull(handle.getCachedCollectionNames("shop", false, false));
        assertEquals(List.of("customers", "orders"), handle.fetchCollectionNames("shop", false, false).get());
        assertEquals(List.of("customers", "orders"), handle.getCachedCollectionNames("shop", false, false));
        // Looking the connection up and opening it a second time both return the same handle, and
        // the manager holds exactly that one connection.
        assertSame(handle, manager.getConnection(definition.getId(), false));
        assertSame(handle, manager.open(definition));
        assertEquals(List.of(handle), List.copyOf(manager.getConnections()));
        handle.close();
    }

    @Test
    void getConnectionOpensTheSavedConnectionOnlyWhenAsked() {
        ConnectionDefinition definition = definition(UUID.randomUUID(), port);
        ConnectionManager manager = new ConnectionManager(List.of(definition));

        // With false, a saved but unopened connection gives null; with true, it is opened and
        // returned. An unknown id gives null even when opening is asked for.
        assertNull(manager.getConnection(definition.getId(), false));
        ConnectionHandle handle = manager.getConnection(definition.getId(), true);
        assertTrue(handle.isConnected());
        assertNull(manager.getConnection(UUID.randomUUID(), true));
        handle.close();
    }

    @Test
    void unreachableServerIsRefusedAndNotAdded() throws Exception {
        ConnectionDefinition definition = definition(UUID.randomUUID(), freePort());
        ConnectionManager manager = new ConnectionManager(List.of(definition));

        // A refused connection throws MongoException and leaves the manager's list empty. Asking
        // getConnection to open it afterwards returns null instead of throwing, and still adds
        // nothing.
        assertThrows(MongoException.class, () -> manager.open(definition));
        assertTrue(manager.getConnections().isEmpty());
        assertNull(manager.getConnection(definition.getId(), true));
        assertTrue(manager.getConnections().isEmpty());
    }

    @Test
    void connectingAgainChecksTheServerOfAnOpenConnection() throws Exception {
        // A separate server is used so it can be shut down without disturbing the shared one.
        MongoServer stopped = new MongoServer(new MemoryBackend());
        ConnectionDefinition definition = definition(UUID.randomUUID(), stopped.bind().getPort());
        ConnectionManager manager = new ConnectionManager(List.of(definition));
        ConnectionHandle handle = manager.open(definition);

        stopped.shutdownNow();

        // Opening an already open connection again goes back to the server. With the server gone
        // this throws, and the existing handle then reports that it is not connected.
        assertThrows(MongoException.class, () -> manager.open(definition));
        assertFalse(handle.isConnected());
        handle.close();
    }

    @Test
    void settingsFolderWithoutConnectionsFileGetsTheDefault(@TempDir Path folder) throws Exception {
        // The home folder does not exist yet. load creates it together with a connections.json
        // holding two default definitions: MongoDB on localhost:27017 first, then PostgreSQL on
        // localhost:5432.
        ConnectionManager manager = ConnectionManager.load(folder.resolve("home"));

        assertTrue(Files.exists(folder.resolve("home").resolve("connections.json")));
        List<ConnectionDefinition> definitions = manager.getDefinitions();
        assertEquals(2, definitions.size());
        assertEquals("localhost:27017 MONGODB", definitions.get(0).getHost() + ":" + definitions.get(0).getPort()
                + " " + definitions.get(0).getConnectionSettings().getServerType());
        assertEquals("localhost:5432 POSTGRESQL", definitions.get(1).getHost() + ":" + definitions.get(1).getPort()
                + " " + definitions.get(1).getConnectionSettings().getServerType());
        // findById returns the same instance that getDefinitions lists.
        assertSame(definitions.get(1), manager.findById(definitions.get(1).getId()));
    }

    @Test
    void connectionsFileIsReadWithDefaultsForMissingSettings(@TempDir Path folder) throws Exception {
        UUID id = UUID.randomUUID();
        // The settings give only serverType and readOnly; rowLimit is left out so that its default
        // shows.
        Files.writeString(folder.resolve("connections.json"), "[{\"id\": \"" + id + "\", \"name\": \"Reports\","
                + " \"host\": \"db.example\", \"port\": 5433, \"settings\": {\"serverType\": \"POSTGRESQL\", \"readOnly\": true}}]");

        ConnectionDefinition definition = ConnectionManager.load(folder).findById(id);

        // The display name is the name followed by host:port in parentheses.
        assertEquals("Reports (db.example:5433)", definition.getDisplayName());
        assertTrue(definition.isSql());
        assertEquals(ServerType.POSTGRESQL, definition.getConnectionSettings().getServerType());
        assertTrue(definition.getConnectionSettings().isReadOnly());
        // 50 is the row limit filled in when the file omits it.
        assertEquals(50, definition.getConnectionSettings().getRowLimit());
    }
}
