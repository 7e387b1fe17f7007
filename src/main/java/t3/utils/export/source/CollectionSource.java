/*
 * Represents a source that points at one MongoDB collection under a connection and database, and
 * converts it to and from a plain map. toMap writes keys that the package-private map constructor
 * reads back, so both must use the same key names. ExportSourceFactory calls that constructor for
 * the COLLECTION type.
 */
package t3.utils.export.source;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;

import t3.eldanex.gui.model.SourcePathText;

/**
 * A MongoDB collection as a source: the connection (id and the name it had when chosen), the
 * database and the collection. The hints are optional remarks shown beside the names.
 */
public class CollectionSource implements ExportSource {
    private final UUID connectionId;
    private final String connectionName;
    private final String databaseName;
    private final String collectionName;
    /**
     * The hints are not final because only the map constructor sets them; the public constructor
     * leaves both null.
     */
    private String databaseHint;
    private String collectionHint;

    public CollectionSource(UUID connectionId, String connectionName, String databaseName, String collectionName) {
        this.connectionId = connectionId;
        this.connectionName = connectionName;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
    }

    /**
     * Reads the keys that toMap writes. A missing connectionId becomes null. A present one must be
     * a UUID string, or UUID.fromString throws IllegalArgumentException. A value that is not a
     * String fails the cast with ClassCastException.
     */
    CollectionSource(Map map) {
        this(map.get("connectionId") != null ? UUID.fromString((String) map.get("connectionId")) : null,
                (String) map.get("connectionName"), (String) map.get("database"), (String) map.get("collection"));
        this.databaseHint = (String) map.get("databaseHint");
        this.collectionHint = (String) map.get("collectionHint");
    }

    @Override
    public UUID getConnectionId() {
        return connectionId;
    }

    @Override
    public String getConnectionName() {
        return connectionName;
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public String getCollectionName() {
        return collectionName;
    }

    @Override
    public String getDatabaseHint() {
        return databaseHint;
    }

    @Override
    public String getCollectionHint() {
        return collectionHint;
    }

    /**
     * connectionName is not checked. A database named "  " counts as blank, so that source is
     * invalid.
     */
    @Override
    public boolean isValid() {
        // A collection source needs all three levels.
        return connectionId != null && StringUtils.isNotBlank(databaseName) && StringUtils.isNotBlank(collectionName);
    }

    @Override
    public StyledString getStyledLabel() {
        return new SourcePathText(this).getStyledDescription();
    }

    @Override
    public Map toMap() {
        Map map = new HashMap();
        map.put("type", ExportSourceType.COLLECTION.name());
        // The UUID is stored as text so that the map holds only strings. A null id stays null, and
        // the map constructor turns it back into null.
        map.put("connectionId", connectionId != null ? connectionId.toString() : null);
        map.put("connectionName", connectionName);
        map.put("database", databaseName);
        map.put("collection", collectionName);
        map.put("databaseHint", databaseHint);
        map.put("collectionHint", collectionHint);
        return map;
    }
}
