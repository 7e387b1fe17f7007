package t3.utils.swt.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import t3.utils.connman.ConnectionHandle;

/**
 * The open connections in the order they were opened, by connection id. It is the input of the
 * connection tree, and tabs opened on a connection are given it to find their connection again.
 */
public class ConnectionRegistry {

    private final Map<UUID, ConnectionHandle> connections = new LinkedHashMap<>();

    public synchronized void add(ConnectionHandle connection) {
        connections.put(connection.getId(), connection);
    }

    public synchronized ConnectionHandle get(UUID id) {
        return connections.get(id);
    }

    public synchronized List<ConnectionHandle> getConnections() {
        return new ArrayList<>(connections.values());
    }
}
