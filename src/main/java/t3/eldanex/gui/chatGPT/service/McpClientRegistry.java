package t3.eldanex.gui.chatGPT.service;

import dev.langchain4j.mcp.client.DefaultMcpClient;
import dev.langchain4j.mcp.client.McpClient;
import dev.langchain4j.mcp.client.transport.stdio.StdioMcpTransport;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.pmw.tinylog.Logger;

import t3.mcpserver.McpServerParams;
import t3.mcpserver.McpServerResolver;
import t3.utils.PlatformUtils;
import t3.utils.SettingsPaths;

/**
 * Registry for managing McpClient instances
 */
public final class McpClientRegistry {
    /**
     * Keyed by connection string only, so the first caller's logEvents and proxy settings stay in
     * effect for every later caller with the same string.
     */
    private static final ConcurrentHashMap<String, McpClient> clients = new ConcurrentHashMap<>();
    private McpClientRegistry() {
    }

    /**
     * A failing close is logged and does not stop the remaining clients from closing. Each client
     * closed is removed from the map, so the next getClient creates fresh clients; one created
     * meanwhile by another thread stays, to be closed by the next closeAll.
     */
    public static void closeAll() {
        // Closing a client ends npx only: the sh and node it started would outlive the program.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        for (Map.Entry<String, McpClient> entry : clients.entrySet()) {
            String key = entry.getKey();
            McpClient client = entry.getValue();
            try {
                client.close();
            } catch (Exception e) {
                Logger.error("[McpClientRegistry] Error closing McpClient for key: " + key + ", Error: " + e.getMessage());
            }
            clients.remove(key, client);
        }
    }

    /**
     * Gets or creates the MCP client for the given configuration.
     *
     * @param config The MCP client configuration
     * @return the cached or newly created McpClient
     */
    public static McpClient getClient(McpClientConfig config) {
        Objects.requireNonNull(config, "McpClientConfig must not be null");

        String connectionString = config.getConnectionString();
        boolean logEvents = config.isLogEvents();
        String connectionProxy = config.getConnectionProxy();

        if (connectionString == null || connectionString.trim().isEmpty()) {
            throw new IllegalArgumentException("Connection string cannot be null or empty.");
        }

        // On aarch64 or Windows the server command comes from the common settings. Everywhere else
        // a fixed read-only server is started through npx.
        if (isLocalTransportSupported()) {
            return getOrCreateSettingsClient(connectionString, logEvents, connectionProxy);
        } else {
            return getOrCreateReadOnlyClient(connectionString, logEvents, connectionProxy);
        }
    }

    private static boolean isLocalTransportSupported() {
        return PlatformUtils.isAarch64() || PlatformUtils.isWindows();
    }

    private static McpClient getOrCreateSettingsClient(String connectionString, boolean logEvents, String connectionProxy) {
        // If this lambda throws, nothing is cached and the exception reaches the caller, so a
        // later call tries again.
        return clients.computeIfAbsent(connectionString, key -> {
            Path settingsPath = SettingsPaths.getCommonSettingsPath();
            if(settingsPath == null) {
                Logger.error("Common settings path unavailable. Failed to run MCP server.");
                throw new IllegalArgumentException("Common settings path unavailable. Failed to run MCP server.");
            }
            // The connection string is passed to the resolver as its key. The resolved environment
            // is copied so that adding the proxy does not change the resolver's map.
            McpServerParams serverParams = McpServerResolver.resolve(settingsPath, key);
            Map<String, String> env = new HashMap<>(serverParams.getEnvironment());
            if (connectionProxy != null && !connectionProxy.trim().isEmpty()) {
                // A blank or whitespace-only proxy is treated as no proxy.
                env.put("MONGODB_PROXY", connectionProxy);
            }

            // Create transport with parameters
            StdioMcpTransport transport = new StdioMcpTransport.Builder()
                    .command(serverParams.getCommand())
                    .environment(env)
                    .logEvents(logEvents)
                    .build();

            // Create and return client with builder
            return new DefaultMcpClient.Builder()
                    .transport(transport)
                    .build();
        });
    }

    public static McpClient getOrCreateReadOnlyClient(String connectionString, boolean logEvents, String connectionProxy) {
        return clients.computeIfAbsent(connectionString, key -> {
            Map<String, String> env = new HashMap<>();
            // In this mode the server receives the connection string only through its environment.
            env.put("MDB_MCP_CONNECTION_STRING", key);

            if (connectionProxy != null && !connectionProxy.trim().isEmpty()) {
                env.put("MONGODB_PROXY", connectionProxy);
            }

            // Create transport with parameters
            StdioMcpTransport transport = new StdioMcpTransport.Builder()
                    .command(List.of("npx", "-y", "mongodb-mcp-server@1.2.0", "--readOnly"))
                    .environment(env)
                    .logEvents(logEvents)
                    .build();

            // Create and return client with builder
            return new DefaultMcpClient.Builder()
                    .transport(transport)
                    .build();
        });
    }
}
