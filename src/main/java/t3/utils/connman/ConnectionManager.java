package t3.utils.connman;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.pmw.tinylog.Logger;

import com.mongodb.MongoException;

import t3.utils.connman.model.ConnectionDefinition;
import t3.utils.swt.model.ConnectionRegistry;

/**
 * The saved connections and the open ones. The saved connections come from the connections file
 * in the settings folder.
 */
public class ConnectionManager {

    private final List<ConnectionDefinition> definitions;
    private final ConnectionRegistry registry = new ConnectionRegistry();

    /** The name of the connections file in the settings folder, and of its default resource. */
    static final String CONNECTIONS_FILE = "connections.json";

    ConnectionManager(List<ConnectionDefinition> definitions) {
        this.definitions = definitions;
    }

    /**
     * Reads the connections file of a settings folder. A folder without one gets the default file
     * first, so there is a file to edit.
     */
    static ConnectionManager load(Path settingsFolder) throws IOException {
        Path file = settingsFolder.resolve(CONNECTIONS_FILE);
        if (!Files.exists(file)) {
            Files.createDirectories(settingsFolder);
            try (InputStream defaults = ConnectionManager.class.getResourceAsStream("/" + CONNECTIONS_FILE)) {
                Files.copy(defaults, file);
            }
        }
        return new ConnectionManager(ConnectionDefinition.load(file));
    }

    public List<ConnectionDefinition> getDefinitions() {
        return definitions;
    }

    /**
     * The saved connection with the given id, or null.
     */
    public ConnectionDefinition findById(UUID id) {
        for (ConnectionDefinition definition : definitions) {
            if (definition.getId().equals(id)) {
                return definition;
            }
        }
        return null;
    }

    public ConnectionRegistry getRegistry() {
        return registry;
    }

    /**
     * The open connections, in the order they were opened.
     */
    public Collection<ConnectionHandle> getConnections() {
        return registry.getConnections();
    }

    /**
     * The open connection with the given id. When none is open and {@code connect} is set, the
     * saved connection with that id is opened. Null when there is none or it cannot be reached.
     */
    public ConnectionHandle getConnection(UUID id, boolean connect) {
        ConnectionHandle handle = registry.get(id);
        if (handle != null || !connect) {
            return handle;
        }
        ConnectionDefinition definition = findById(id);
        if (definition == null) {
            return null;
        }
        try {
            return open(definition);
        } catch (IOException | MongoException e) {
            Logger.warn("Cannot connect to {}: {}", definition.getDisplayName(), e.getMessage());
            return null;
        }
    }

    /**
     * Connects to a saved connection and adds it to the open ones; an open connection is returned
     * as it is. Throws when the server cannot be reached, and nothing is added then.
     */
    public ConnectionHandle open(ConnectionDefinition definition) throws IOException, MongoException {
        ConnectionHandle handle = registry.get(definition.getId());
        if (handle != null) {
            return handle;
        }
        handle = new ConnectionHandle(definition);
        handle.connect();
        registry.add(handle);
        Logger.info("Connected to {}", definition.getDisplayName());
        return handle;
    }
}
