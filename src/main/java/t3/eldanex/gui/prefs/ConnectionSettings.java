package t3.eldanex.gui.prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of one connection: the server type, how it is shown (colour, read-only) and how many
 * documents a query shows and fetches per batch. A saved connection holds one; fields missing from
 * the connections file keep the defaults below.
 */
public class ConnectionSettings {

    /**
     * The kind of server a connection talks to: MongoDB, or a SQL server that data can be migrated
     * from.
     */
    public enum ServerType {
        MONGODB("MongoDB"),
        POSTGRESQL("PostgreSQL"),
        MYSQL("MySQL"),
        SQL_SERVER("SQL Server"),
        ORACLE("Oracle");

        private final String specificTypeString;

        ServerType(String specificTypeString) {
            this.specificTypeString = specificTypeString;
        }

        public String getSpecificTypeString() {
            return specificTypeString;
        }

        public boolean isSql() {
            return this != MONGODB;
        }
    }

    private ServerType serverType = ServerType.MONGODB;
    private String colorName;
    private boolean readOnly;
    private int rowLimit = 50;
    private int batchSize = 50;
    /** Extra connection string options, each "name=value", e.g. "retryWrites=false". */
    private List<String> options = new ArrayList<>();

    public ServerType getServerType() {
        return serverType;
    }

    public String getColorName() {
        return colorName;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public int getRowLimit() {
        return rowLimit;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public List<String> getOptions() {
        return options;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }
}
