package t3.mcpserver;

import java.util.List;
import java.util.Map;

import lombok.Value;

/**
 * How to start the MongoDB MCP server for one connection: the command line and its environment.
 */
@Value
public class McpServerParams {
    List<String> command;
    Map<String, String> environment;
}
