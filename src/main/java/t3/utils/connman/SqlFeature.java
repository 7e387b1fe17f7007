package t3.utils.connman;

/**
 * The features that depend on the SQL server type of a connection. toString gives the readable
 * name used in dialogs.
 */
public enum SqlFeature {
    MIGRATION_FROM_SQL("SQL to MongoDB Migration"),
    MIGRATION_TO_SQL("MongoDB to SQL Migration"),
    SQL_IMPORT("SQL Import"),
    SQL_EXPORT("SQL Export");

    private final String displayName;

    SqlFeature(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
