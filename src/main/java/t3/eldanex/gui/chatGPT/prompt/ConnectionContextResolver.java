package t3.eldanex.gui.chatGPT.prompt;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppContext;
import t3.utils.connman.ConnectionHandle;

/**
 * Resolves collection names to concrete connections and databases by searching
 * all active connections.
 */
class ConnectionContextResolver {

    /**
     * May be null; every public lookup then returns false or null instead of throwing.
     */
    private final AppContext appWindow;

    ConnectionContextResolver(AppContext appWindow) {
        this.appWindow = appWindow;
    }

    /** Returns true if at least one active connection exists. */
    boolean hasConnectedConnection() {
        if (appWindow == null || appWindow.getConnectionManager() == null) {
            return false;
        }
        return appWindow.getConnectionManager().getConnections().stream()
                .anyMatch(ConnectionHandle::isConnected);
    }

    /**
     * Searches all active connections for a collection named {@code collection}
     * and returns its database and connection, or {@code null} if not found.
     */
    ResolvedCollection resolveCollection(PromptValue collection) {
        if (collection == null) {
            return null;
        }
        if (appWindow == null || appWindow.getConnectionManager() == null) {
            return null;
        }
        // The first match wins: connections in the manager's order, then databases in
        // getDatabaseNames order. A collection with the same name in a later database or
        // connection is never returned.
        ResolvedCollection result = appWindow.getConnectionManager().getConnections().stream()
                .filter(ConnectionHandle::isConnected)
                .map(connection -> resolveInConnection(connection, collection))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        if (result == null) {
            Logger.info("ConnectionContextResolver: collection '{}' not found in any active connection", collection.value());
        }
        return result;
    }

    /**
     * Searches every database in {@code connection} for the given collection
     * and returns a populated {@link ResolvedCollection} on first match,
     * or {@code null} if the connection has no matching collection.
     */
    private ResolvedCollection resolveInConnection(ConnectionHandle connection, PromptValue collection) {
        String db = findDatabaseWithCollection(connection, collection);
        return db != null ? new ResolvedCollection(connection, new TextValue(db)) : null;
    }

    /**
     * Returns the database in {@code connection} that contains the given collection,
     * or {@code null} if not found.
     */
    private String findDatabaseWithCollection(ConnectionHandle connection, PromptValue collection) {
        List<String> databases = connection.getDatabaseNames();
        if (databases == null) {
            return null;
        }
        for (String database : databases) {
            // A database whose collection list cannot be fetched counts as not containing the
            // collection, and the search moves on.
            if (hasCollection(connection, database, collection)) {
                return database;
            }
        }
        return null;
    }

    /**
     * Returns true if {@code collection} exists in {@code database} in the given connection.
     */
    private boolean hasCollection(ConnectionHandle connection, String database, PromptValue collection) {
        List<String> collections = listCollections(connection, database);
        Logger.debug("ConnectionContextResolver: checking db '{}', collections: {}", database, collections);
        // Exact, case-sensitive name match through List.contains.
        if (collections != null && collections.contains(collection.value())) {
            String connName = connection.getConnectionInfo() != null ? connection.getConnectionInfo().getName() : "unknown";
            Logger.info("ConnectionContextResolver: found '{}' in connection '{}', db '{}'",
                    collection.value(), connName, database);
            return true;
        }
        return false;
    }

    /**
     * Fetches the list of collection names for {@code database} in the given connection.
     * Uses a short timeout and returns {@code null} if the fetch fails or does not complete in time.
     */
    private List<String> listCollections(ConnectionHandle connection, String database) {
        // if already cached, return immediately without any blocking
        List<String> cached = connection.getCachedCollectionNames(database, false, false);
        // Uses the cached names when present, so only uncached databases can block.
        if (cached != null) {
            return cached;
        }
        try {
            // Each uncached database can block for up to 3 s. For example, 2 connections with 5
            // unresponsive databases each take about 30 s before returning null.
            return connection.fetchCollectionNames(database, false, false)
                    .get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            String connName = connection.getConnectionInfo() != null ? connection.getConnectionInfo().getName() : "unknown";
            Logger.warn("ConnectionContextResolver: failed to fetch collections for db '{}' in connection '{}': {}",
                    database, connName, e.getMessage());
            return null;
        }
    }

    /**
     * Returns the first database of the first active connection that has any,
     * or {@code null} if none are available.
     */
    ResolvedCollection resolveFirstCollection() {
        if (appWindow == null || appWindow.getConnectionManager() == null) {
            return null;
        }
        return appWindow.getConnectionManager().getConnections().stream()
                .filter(ConnectionHandle::isConnected)
                .map(this::firstCollectionOf)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the first database of {@code connection},
     * or {@code null} if it has none.
     */
    private ResolvedCollection firstCollectionOf(ConnectionHandle connection) {
        List<String> databases = connection.getDatabaseNames();
        if (databases == null || databases.isEmpty()) {
            return null;
        }
        return new ResolvedCollection(connection, new TextValue(databases.get(0)));
    }
}
