package t3.utils.export.scan;

import java.util.UUID;

import t3.eldanex.gui.prefs.ConnectionSettings;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.model.ConnectionDefinition;
import t3.utils.sample.model.plan.ScanPlan;

/**
 * A collection whose schema is to be scanned.
 */
public class SchemaScanJob extends ScanJob {

    private final UUID connectionId;
    private final String database;
    private final String collection;

    public SchemaScanJob(UUID connectionId, String database, String collection) {
        this.connectionId = connectionId;
        this.database = database;
        this.collection = collection;
    }

    /**
     * Samples as many documents as a query of the connection shows.
     */
    public ScanPlan createPlan(ConnectionHandle connection, ConnectionSettings settings) {
        return new ScanPlan(connection, database, collection, settings.getRowLimit());
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    /**
     * The name of the saved connection, or null when there is none with the id.
     */
    public String getServerName() {
        ConnectionDefinition definition = ConnectionManager.getInstance().findById(connectionId);
        return definition == null ? null : definition.getName();
    }

    public String getDatabaseName() {
        return database;
    }

    public String getCollectionName() {
        return collection;
    }
}
