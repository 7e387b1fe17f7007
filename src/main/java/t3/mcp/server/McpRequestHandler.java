/*
 * Each exchange passes through handle's gates in turn (HTTP method, Origin header, JSON parsing,
 * then the presence of both id and method), and only a full request reaches answer. answer
 * switches on the method name and builds the body with result or error, both of which start from
 * envelope; send then writes that body as UTF-8. The handler keeps no fields besides constants,
 * and the tool's data is read fresh from the tab registry on every call.
 */
package t3.mcp.server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.pmw.tinylog.Logger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import t3.mcp.context.AttachedTab;
import t3.mcp.tabs.TabRegistry;

/**
 * Answers MCP over HTTP: each POST holds one JSON-RPC message; requests get their response as
 * JSON, notifications an empty 202. Only initialize, tools/list and tools/call are served, with
 * the one tool that lists the program's open tabs.
 */
class McpRequestHandler implements HttpHandler {

    /**
     * Announced by tools/list and matched by tools/call, so both stay in step through this one
     * constant.
     */
    static final String LIST_OPEN_TABS = "list_open_tabs";

    /** Newest first; an initialize asking for another version gets the newest. */
    private static final List<String> PROTOCOL_VERSIONS = List.of("2025-06-18", "2025-03-26", "2024-11-05");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Try-with-resources closes the exchange on every path, including each early return below.
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                // A length of -1 tells the server that no response body follows.
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            // A web page open in a browser may post to loopback addresses too; MCP asks servers to
            // refuse requests from other origins.
            String origin = exchange.getRequestHeaders().getFirst("Origin");
            // A request without an Origin header passes; only an origin that is present and whose
            // host is not loopback gets 403.
            if (origin != null && !isLoopbackOrigin(origin)) {
                exchange.sendResponseHeaders(403, -1);
                return;
            }
            JsonObject message;
            try (var in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                // getAsJsonObject throws IllegalStateException when the body is valid JSON but not
                // an object, such as an array, which is why that type is caught too.
                message = JsonParser.parseReader(in).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                // No id can be known before parsing succeeds, so the error goes out with a null
                // id.
                send(exchange, 400, error(null, -32700, "Parse error"));
                return;
            }
            // A message lacking either field is not answered; it only gets 202 with no body.
            if (!message.has("id") || !message.has("method")) {
                // A notification or a response to the server: nothing to answer.
                exchange.sendResponseHeaders(202, -1);
                return;
            }
            // JSON-RPC errors built by answer also travel with HTTP 200; only the body tells them
            // apart.
            send(exchange, 200, answer(message));
        } catch (IOException | RuntimeException e) {
            // Failures, such as getAsString on a method that is not a string, are logged here
            // rather than thrown to the server's thread.
            Logger.error(e, "MCP request failed");
        }
    }

    private static boolean isLoopbackOrigin(String origin) {
        try {
            // getHost keeps the brackets of an IPv6 literal, hence "[::1]"; the comparison is
            // exact, so a host in other letter case is refused.
            String host = URI.create(origin).getHost();
            return host != null && (host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]"));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private JsonObject answer(JsonObject request) {
        JsonElement id = request.get("id");
        // A missing or non-object params becomes an empty object, so the branches below can call
        // has without null checks.
        JsonObject params = request.has("params") && request.get("params").isJsonObject()
                ? request.getAsJsonObject("params")
                : new JsonObject();
        return switch (request.get("method").getAsString()) {
            case "initialize" -> result(id, initialize(params));
            case "tools/list" -> result(id, toolsList());
            case "tools/call" -> {
                // Without a name the check fails and the reply reads "Unknown tool: null".
                String name = params.has("name") ? params.get("name").getAsString() : null;
                yield LIST_OPEN_TABS.equals(name)
                        ? result(id, listOpenTabs())
                        : error(id, -32602, "Unknown tool: " + name);
            }
            // -32601 is the JSON-RPC code for a method that does not exist.
            default -> error(id, -32601, "Method not found: " + request.get("method").getAsString());
        };
    }

    private static JsonObject initialize(JsonObject params) {
        String asked = params.has("protocolVersion") ? params.get("protocolVersion").getAsString() : null;
        JsonObject result = new JsonObject();
        // Asking for the second listed version echoes it back; asking for an unlisted version, or
        // for none, gets the first entry.
        result.addProperty("protocolVersion", asked != null && PROTOCOL_VERSIONS.contains(asked) ? asked : PROTOCOL_VERSIONS.get(0));
        JsonObject capabilities = new JsonObject();
        // An empty tools object declares tool support without any sub-options.
        capabilities.add("tools", new JsonObject());
        result.add("capabilities", capabilities);
        JsonObject serverInfo = new JsonObject();
        serverInfo.addProperty("name", "Eldanex");
        serverInfo.addProperty("version", "1.0");
        result.add("serverInfo", serverInfo);
        return result;
    }

    private static JsonObject toolsList() {
        JsonObject tool = new JsonObject();
        tool.addProperty("name", LIST_OPEN_TABS);
        tool.addProperty("description",
                "Lists the tabs open in Eldanex, each with its type and the connection, database and collection it shows.");
        JsonObject inputSchema = new JsonObject();
        inputSchema.addProperty("type", "object");
        // An empty properties object means the tool takes no arguments.
        inputSchema.add("properties", new JsonObject());
        tool.add("inputSchema", inputSchema);
        JsonArray tools = new JsonArray();
        tools.add(tool);
        JsonObject result = new JsonObject();
        result.add("tools", tools);
        return result;
    }

    /**
     * The tool's answer: the open tabs as a JSON array in one text block. The registry's list is
     * replaced whole on every change, so it can be read off the UI thread.
     */
    private static JsonObject listOpenTabs() {
        JsonArray tabs = new JsonArray();
        for (AttachedTab tab : TabRegistry.getInstance().getOpenTabs()) {
            JsonObject described = new JsonObject();
            described.addProperty("tab", tab.tabName());
            described.addProperty("type", tab.tabType().name());
            described.addProperty("connection", tab.connectionName());
            described.addProperty("connected", tab.connectionAvailable());
            described.addProperty("database", tab.databaseName());
            described.addProperty("collection", tab.collectionName());
            tabs.add(described);
        }
        JsonObject text = new JsonObject();
        text.addProperty("type", "text");
        // The array is turned into a string, so the client receives the tabs as JSON text inside
        // one text item, not as structured content.
        text.addProperty("text", tabs.toString());
        JsonArray content = new JsonArray();
        content.add(text);
        JsonObject result = new JsonObject();
        result.add("content", content);
        result.addProperty("isError", false);
        return result;
    }

    private static JsonObject result(JsonElement id, JsonObject result) {
        JsonObject response = envelope(id);
        response.add("result", result);
        return response;
    }

    private static JsonObject error(JsonElement id, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject response = envelope(id);
        response.add("error", error);
        return response;
    }

    private static JsonObject envelope(JsonElement id) {
        JsonObject response = new JsonObject();
        response.addProperty("jsonrpc", "2.0");
        // The request's id is copied unchanged, whether number or string, so the client can match
        // the reply; a null id is added as JSON null.
        response.add("id", id);
        return response;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        // The length sent is the byte count after UTF-8 encoding, so non-ASCII tab names are
        // measured correctly.
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        // Closing the body stream completes the response.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
