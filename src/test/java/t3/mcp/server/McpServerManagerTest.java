/*
 * Exercises the singleton MCP server manager. The tests start it on the configured port, send
 * JSON-RPC calls over HTTP, list the running application's open tabs, reject an unknown tool,
 * stop, and restart on a new port. Another test covers the error state when the port is already
 * taken. Each test gets a temporary settings home, and the manager is stopped afterwards because
 * its singleton state carries from one test to the next.
 */
package t3.mcp.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.eldanex.gui.AppContext;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.SettingsPaths;
import t3.utils.config.mcp.McpConfig;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.model.ConnectionDefinition;

class McpServerManagerTest {
    @TempDir
    Path home;

    /**
     * The same instance is shared by every test, which is why stop runs after each one.
     */
    private final McpServerManager manager = McpServerManager.getInstance();

    @BeforeEach
    void settings() {
        System.setProperty(SettingsPaths.HOME_PROPERTY, home.toString());
    }

    @AfterEach
    void stop() {
        manager.stop();
        System.clearProperty(SettingsPaths.HOME_PROPERTY);
    }

    /**
     * Binds port 0 on loopback to get a free port and closes it at once. The port is free when
     * returned, but nothing holds it for the caller.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Sends a JSON-RPC 2.0 POST with params spliced in as raw JSON text. It expects HTTP 200 and
     * the request id echoed back, including for error replies, as call 4 shows.
     */
    private static JsonObject call(String url, int id, String method, String params) throws Exception {
        String body = "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"" + method + "\",\"params\":" + params + "}";
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        JsonObject answer = JsonParser.parseString(response.body()).getAsJsonObject();
        assertEquals(id, answer.get("id").getAsInt());
        return answer;
    }

    @Test
    void serverAnswersMcpAndFollowsStartStopAndRestart() throws Exception {
        // An in-memory MongoDB server and a connection named "Local", the name that the tab
        // listing reports.
        MongoServer mongo = new MongoServer(new MemoryBackend());
        int mongoPort = mongo.bind().getPort();
        ConnectionHandle connection = ConnectionManager.getInstance().open(ConnectionDefinition.load(new StringReader(
                "[{\"id\": \"" + UUID.randomUUID() + "\", \"name\": \"Local\", \"host\": \"127.0.0.1\", \"port\": " + mongoPort + "}]")).get(0));
        AppContext app = new AppContext(Display.getDefault());
        try {
            // Opens a collection tab and a helper tab on shop.orders; the helper shows up in the
            // listing as an aggregation tab.
            app.openCollectionTab(connection, "shop", "orders", "test");
            app.openHelperTab(null, connection, "shop", "orders", false, "test");
            serverAnswers();
        } finally {
            AppContext.getShell().dispose();
            connection.close();
            mongo.shutdownNow();
        }
    }

    private void serverAnswers() throws Exception {
        // The port must be in the config before start, which reads it from there.
        McpConfig.getInstance().setPort(freePort());
        List<Object> states = new ArrayList<>();
        manager.addListener("status", states::add, null);

        manager.start();
        // Both transitions are recorded by the time start returns, in the order STARTING then
        // RUNNING.
        assertEquals(List.of(ServerState.STARTING, ServerState.RUNNING), states);
        String url = manager.getUrl();
        assertEquals(McpServerLookup.lookup(McpConfig.getInstance().getPort()).getUrl(), url);

        // The protocol version sent in initialize is echoed in the result.
        JsonObject init = call(url, 1, "initialize",
                "{\"protocolVersion\":\"2025-03-26\",\"capabilities\":{},\"clientInfo\":{\"name\":\"test\",\"version\":\"1\"}}");
        assertEquals("2025-03-26", init.getAsJsonObject("result").get("protocolVersion").getAsString());
        JsonObject tools = call(url, 2, "tools/list", "{}");
        assertEquals("list_open_tabs", tools.getAsJsonObject("result").getAsJsonArray("tools")
                .get(0).getAsJsonObject().get("name").getAsString());
        JsonObject tabs = call(url, 3, "tools/call", "{\"name\":\"list_open_tabs\",\"arguments\":{}}");
        // The tool result's first content entry carries text that is itself a JSON array of tabs,
        // so it is parsed a second time.
        JsonArray open = JsonParser.parseString(tabs.getAsJsonObject("result").getAsJsonArray("content")
                .get(0).getAsJsonObject().get("text").getAsString()).getAsJsonArray();
        JsonObject tab = open.get(0).getAsJsonObject();
        assertEquals(List.of("Local", "shop", "orders"), List.of(tab.get("connection").getAsString(),
                tab.get("database").getAsString(), tab.get("collection").getAsString()));
        JsonObject aggregation = open.get(1).getAsJsonObject();
        assertEquals(List.of("Aggregation: orders", "AGGREGATION", "Local", "shop", "orders"), Stream.of("tab", "type",
                "connection", "database", "collection").map(k -> aggregation.get(k).getAsString()).toList());
        // An unknown tool name gives a JSON-RPC error with code -32602, the standard
        // invalid-params code, rather than a result.
        assertEquals(-32602, call(url, 4, "tools/call", "{\"name\":\"drop_database\"}")
                .getAsJsonObject("error").get("code").getAsInt());

        manager.stop();
        assertEquals(ServerState.STOPPED, manager.getState());
        assertNull(manager.getUrl());
        assertEquals(-1, manager.getRunningPort());
        // Once stopped, nothing listens on the old URL, so the HTTP client's connection is
        // refused.
        assertThrows(ConnectException.class, () -> call(url, 5, "tools/list", "{}"));

        // restart starts the server again on the port now in the config; the port read by the
        // earlier start is not kept.
        manager.start();
        int newPort = freePort();
        McpConfig.getInstance().setPort(newPort);
        manager.restart();
        assertEquals(newPort, manager.getRunningPort());
        call(manager.getUrl(), 6, "tools/list", "{}");
    }

    @Test
    void portInUseGivesTheErrorState() throws Exception {
        // The socket stays bound for the whole try block, so start cannot bind that port.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            McpConfig.getInstance().setPort(taken.getLocalPort());
            List<Object> errors = new ArrayList<>();
            manager.addListener("error", errors::add, null);

            // start does not throw on a taken port. The manager moves to ERROR, and the error
            // listener receives exactly the stored message.
            manager.start();
            assertEquals(ServerState.ERROR, manager.getState());
            assertEquals("Port " + taken.getLocalPort() + " is already in use", manager.getErrorMessage());
            assertEquals(List.of(manager.getErrorMessage()), errors);
            assertNull(manager.getUrl());
        }
    }
}
