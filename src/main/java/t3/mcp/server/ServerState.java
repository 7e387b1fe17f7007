package t3.mcp.server;

/**
 * The states the local MCP server moves through; ERROR holds until the next start or stop.
 */
public enum ServerState {
    RUNNING,
    STARTING,
    STOPPING,
    ERROR,
    STOPPED
}
