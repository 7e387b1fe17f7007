package t3.mcpserver;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import t3.utils.PlatformUtils;

/**
 * Reads the MongoDB MCP server definition, mcp-server.json in the settings folder
 * ({"command": [...], "environment": {...}}); a folder without one gets the plain definition
 * shipped beside this class. The connection string reaches the server in
 * MDB_MCP_CONNECTION_STRING, as on the platforms that start the server without a definition.
 */
public final class McpServerResolver {

    static final String FILE_NAME = "mcp-server.json";

    private McpServerResolver() {
    }

    /** The definition file's content. */
    private static final class Definition {
        List<String> command;
        Map<String, String> environment;
    }

    /**
     * Never null: an unreadable or commandless definition throws, so nothing half-made is started.
     */
    public static McpServerParams resolve(Path commonSettingsPath, String connectionString) {
        Path file = commonSettingsPath.resolve(FILE_NAME);
        Definition definition;
        try (Reader in = Files.isRegularFile(file)
                ? Files.newBufferedReader(file, StandardCharsets.UTF_8)
                : new InputStreamReader(McpServerResolver.class.getResourceAsStream(FILE_NAME), StandardCharsets.UTF_8)) {
            definition = new Gson().fromJson(in, Definition.class);
        } catch (IOException | JsonParseException e) {
            throw new IllegalStateException("Cannot read the MCP server definition " + file + ": " + e.getMessage(), e);
        }
        if (definition == null || definition.command == null || definition.command.isEmpty()) {
            throw new IllegalStateException("The MCP server definition " + file + " names no command");
        }
        List<String> command = new ArrayList<>(definition.command);
        // Windows starts only executables by their bare name; npx there is a batch file.
        if (PlatformUtils.isWindows() && command.get(0).equals("npx")) {
            command.set(0, "npx.cmd");
        }
        Map<String, String> environment = new HashMap<>();
        if (definition.environment != null) environment.putAll(definition.environment);
        environment.put("MDB_MCP_CONNECTION_STRING", connectionString);
        return new McpServerParams(command, environment);
    }
}
