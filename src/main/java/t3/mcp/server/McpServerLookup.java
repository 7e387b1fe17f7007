package t3.mcp.server;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * The address the local MCP server has, or would have, on a port: it listens only on the
 * loopback interface, at one path.
 */
public final class McpServerLookup {

    static final String PATH = "/mcp";

    private final String url;

    private McpServerLookup(String url) {
        this.url = url;
    }

    public static McpServerLookup lookup(int port) {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        String host = loopback instanceof Inet6Address
                ? "[" + loopback.getHostAddress() + "]"
                : loopback.getHostAddress();
        return new McpServerLookup("http://" + host + ":" + port + PATH);
    }

    public String getUrl() {
        return url;
    }
}
