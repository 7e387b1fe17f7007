package t3.eldanex.gui.chatGPT.service;

import lombok.Value;

/**
 * What McpClientRegistry needs to start the MongoDB MCP server for one connection.
 */
@Value
public class McpClientConfig {
    String connectionString;
    boolean logEvents;
    /** Null or blank when the connection uses no proxy. */
    String connectionProxy;
}
