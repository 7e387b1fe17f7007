package t3.utils.connman;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import t3.eldanex.gui.prefs.ConnectionSettings;
import t3.utils.connman.model.ConnectionDefinition;

/**
 * A live connection to the server of a saved connection. A MongoDB server is reached through the
 * MongoDB driver; a SQL server is only checked to be reachable, as nothing here browses it.
 */
public class ConnectionHandle {

    /** How long connecting, and any later request, waits for an unreachable server. */
    static final int TIMEOUT_MILLIS = 3000;

    private final ConnectionDefinition definition;
    private MongoClient client;
    private boolean connected;

    /** The listCollections results of each database, kept until refreshed. */
    private final Map<String, List<Document>> collectionsByDatabase = new ConcurrentHashMap<>();

    public ConnectionHandle(ConnectionDefinition definition) {
        this.definition = definition;
    }

    /**
     * Opens the connection, or checks an open one again, by asking the server for a ping, so an
     * unreachable server fails here rather than at the first query.
     */
    public void connect() throws IOException, MongoException {
        connected = false;
        if (definition.isSql()) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(definition.getHost(), definition.getPort()), TIMEOUT_MILLIS);
            }
            connected = true;
            return;
        }
        MongoClient pinged = client != null ? client : MongoClients.create(MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(connectionString()))
                .applyToClusterSettings(b -> b.serverSelectionTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS))
                .applyToSocketSettings(b -> b.connectTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS))
                .build());
        try {
            pinged.getDatabase("admin").runCommand(new Document("ping", 1));
        } catch (MongoException e) {
            if (pinged != client) {
                pinged.close();
            }
            throw e;
        }
        client = pinged;
        connected = true;
    }

    /**
     * The address with the saved connection's extra options, which the driver checks.
     */
    public String connectionString() {
        List<String> options = definition.getConnectionSettings().getOptions();
        String address = "mongodb://" + definition.getHost() + ":" + definition.getPort();
        return options.isEmpty() ? address : address + "/?" + String.join("&", options);
    }

    public void close() {
        connected = false;
        if (client != null) {
            client.close();
            client = null;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public UUID getId() {
        return definition.getId();
    }

    public ConnectionDefinition getConnectionInfo() {
        return definition;
    }

    public ConnectionSettings getSettings() {
        return definition.getConnectionSettings();
    }

    public MongoDatabase getDatabase(String name) {
        if (client == null) {
            throw new IllegalStateException("Not connected to a MongoDB server: " + definition.getDisplayName());
        }
        return client.getDatabase(name);
    }

    /**
     * The server's database names, or null when they cannot be read. A SQL connection has none.
     */
    public List<String> getDatabaseNames() {
        if (client == null) {
            return definition.isSql() && connected ? List.of() : null;
        }
        try {
            return client.listDatabaseNames().into(new ArrayList<>());
        } catch (MongoException e) {
            Logger.warn("Cannot list the databases of {}: {}", definition.getDisplayName(), e.getMessage());
            return null;
        }
    }

    /**
     * The collection names of a database as last fetched, or null when they were never fetched.
     */
    public List<String> getCachedCollectionNames(String database, boolean includeSystem, boolean includeViews) {
        List<Document> collections = collectionsByDatabase.get(database);
        return collections == null ? null : filterNames(collections, includeSystem, includeViews);
    }

    /**
     * Reads the collection names of a database from the server, off the calling thread, and keeps
     * them for {@link #getCachedCollectionNames}.
     */
    public CompletableFuture<List<String>> fetchCollectionNames(String database, boolean includeSystem, boolean includeViews) {
        return CompletableFuture.supplyAsync(() -> {
            List<Document> collections = getDatabase(database).listCollections().into(new ArrayList<>());
            collectionsByDatabase.put(database, collections);
            return filterNames(collections, includeSystem, includeViews);
        });
    }

    /**
     * The views of a database as last fetched, read back from their listCollections entries, by
     * name; null when the database was never fetched.
     */
    public List<ViewDefinition> getCachedViews(String database) {
        List<Document> collections = collectionsByDatabase.get(database);
        if (collections == null) {
            return null;
        }
        List<ViewDefinition> views = new ArrayList<>();
        for (Document collection : collections) {
            if ("view".equals(collection.getString("type"))) {
                // An entry holds the create command's options beside the view's name.
                Document command = new Document("create", collection.getString("name"));
                command.putAll(collection.get("options", Document.class));
                views.add(ViewDefinition.fromDocument(command));
            }
        }
        Collections.sort(views);
        return views;
    }

    private static List<String> filterNames(List<Document> collections, boolean includeSystem, boolean includeViews) {
        List<String> names = new ArrayList<>();
        for (Document collection : collections) {
            String name = collection.getString("name");
            if (!includeSystem && name.startsWith("system.")) {
                continue;
            }
            if (!includeViews && "view".equals(collection.getString("type"))) {
                continue;
            }
            names.add(name);
        }
        names.sort(null);
        return names;
    }
}
