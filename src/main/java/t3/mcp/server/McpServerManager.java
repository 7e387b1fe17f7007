package t3.mcp.server;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import com.sun.net.httpserver.HttpServer;

import t3.utils.NamedThread;
import t3.utils.config.mcp.McpConfig;

/**
 * The program's own local MCP server: MCP over HTTP on the loopback interface at the port of
 * McpConfig, so AI clients on this machine can ask which tabs are open. Listeners hear "status"
 * on every state change and "error" when the server fails to start. start, stop and restart block
 * until done; the settings page calls them off the UI thread.
 */
public final class McpServerManager {

    public static final String STATUS_EVENT = "status";
    public static final String ERROR_EVENT = "error";

    private static final McpServerManager INSTANCE = new McpServerManager();

    private final Map<String, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();
    private volatile ServerState state = ServerState.STOPPED;
    private volatile String errorMessage;
    private volatile int runningPort = -1;
    private HttpServer server;
    private ExecutorService executor;

    private McpServerManager() {
    }

    public static McpServerManager getInstance() {
        return INSTANCE;
    }

    public ServerState getState() {
        return state;
    }

    /** Why the last start failed; null unless the state is ERROR. */
    public String getErrorMessage() {
        return errorMessage;
    }

    /** The URL served, or null when not running. */
    public String getUrl() {
        return state == ServerState.RUNNING ? McpServerLookup.lookup(runningPort).getUrl() : null;
    }

    /** The port served, or -1 when not running. */
    public int getRunningPort() {
        return runningPort;
    }

    /**
     * The listener is dropped when the owner is disposed, so a closed page is not kept alive by
     * the manager.
     */
    public void addListener(String event, Consumer<Object> listener, Widget owner) {
        listeners.computeIfAbsent(event, key -> new CopyOnWriteArrayList<>()).add(listener);
        if (owner != null) {
            owner.addDisposeListener(e -> listeners.get(event).remove(listener));
        }
    }

    public synchronized void start() {
        if (state == ServerState.RUNNING) return;
        int port = McpConfig.getInstance().getPort();
        errorMessage = null;
        setState(ServerState.STARTING);
        try {
            HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            created.createContext(McpServerLookup.PATH, new McpRequestHandler());
            executor = Executors.newFixedThreadPool(2, task -> new NamedThread(task, "mcp-server"));
            created.setExecutor(executor);
            created.start();
            server = created;
            runningPort = port;
            Logger.info("MCP server listening on {}", McpServerLookup.lookup(port).getUrl());
            setState(ServerState.RUNNING);
        } catch (IOException | RuntimeException e) {
            errorMessage = e instanceof BindException ? "Port " + port + " is already in use" : e.getMessage();
            Logger.error(e, "Cannot start the MCP server on port {}", port);
            setState(ServerState.ERROR);
            fire(ERROR_EVENT, errorMessage);
        }
    }

    public synchronized void stop() {
        if (server != null) {
            setState(ServerState.STOPPING);
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
            runningPort = -1;
            Logger.info("MCP server stopped");
        }
        errorMessage = null;
        if (state != ServerState.STOPPED) setState(ServerState.STOPPED);
    }

    /** Stops and starts again, on the port configured now. */
    public synchronized void restart() {
        stop();
        start();
    }

    private void setState(ServerState newState) {
        state = newState;
        fire(STATUS_EVENT, newState);
    }

    private void fire(String event, Object value) {
        for (Consumer<Object> listener : listeners.getOrDefault(event, List.of())) {
            try {
                listener.accept(value);
            } catch (RuntimeException e) {
                Logger.error(e, "MCP server {} listener failed", event);
            }
        }
    }
}
