/*
 * Each synchronized getter or setter loads mcp.properties afresh through load(). A setter changes
 * one key and stores the whole set back through save(), so the other key keeps its value. When the
 * settings folder is unknown, load gives empty properties, so the defaults apply, and save writes
 * nothing. A file that cannot be read is logged and treated as empty, and a failed write is logged
 * rather than thrown, so callers never see an I/O error.
 */
package t3.utils.config.mcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.pmw.tinylog.Logger;

import t3.utils.SettingsPaths;

/**
 * The local MCP server's settings, kept in mcp.properties in the settings folder: port (8080
 * unless set) and autoStart (off unless set). Read on every call, so a changed settings folder
 * takes effect.
 */
public final class McpConfig {

    static final String FILE_NAME = "mcp.properties";
    static final int DEFAULT_PORT = 8080;

    private static final McpConfig INSTANCE = new McpConfig();

    private McpConfig() {
    }

    public static McpConfig getInstance() {
        return INSTANCE;
    }

    /**
     * A stored value that is not a port 1-65535 gives the default.
     */
    public synchronized int getPort() {
        try {
            // A missing key gives the empty string, which parseInt rejects, so the default
            // applies; a stored 0 or 70000 also gives 8080.
            int port = Integer.parseInt(load().getProperty("port", "").trim());
            return port >= 1 && port <= 65535 ? port : DEFAULT_PORT;
        } catch (NumberFormatException e) {
            return DEFAULT_PORT;
        }
    }

    public synchronized void setPort(int port) {
        // Loading first keeps the stored autoStart value when the port is written.
        Properties settings = load();
        settings.setProperty("port", String.valueOf(port));
        save(settings);
    }

    public synchronized boolean getAutoStart() {
        // Only "true" in any case turns it on; "yes" or a missing key gives false.
        return Boolean.parseBoolean(load().getProperty("autoStart", "false").trim());
    }

    public synchronized void setAutoStart(boolean autoStart) {
        Properties settings = load();
        settings.setProperty("autoStart", String.valueOf(autoStart));
        save(settings);
    }

    private static Path file() {
        Path folder = SettingsPaths.getCommonSettingsPath();
        return folder == null ? null : folder.resolve(FILE_NAME);
    }

    private static Properties load() {
        Properties settings = new Properties();
        Path file = file();
        if (file == null || !Files.isRegularFile(file)) return settings;
        try (InputStream in = Files.newInputStream(file)) {
            settings.load(in);
        } catch (IOException e) {
            Logger.warn(e, "Cannot read {}; the MCP server defaults apply", file);
        }
        return settings;
    }

    private static void save(Properties settings) {
        Path file = file();
        if (file == null) return;
        try (OutputStream out = Files.newOutputStream(file)) {
            settings.store(out, "Local MCP server");
        } catch (IOException e) {
            Logger.error(e, "Cannot write {}", file);
        }
    }
}
