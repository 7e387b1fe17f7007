package t3.sqlnosql;

/**
 * SQL server types and what this program can do with each. Reading a catalog for migration needs
 * a JDBC driver the program ships, which only PostgreSQL has; the other features are not offered
 * for any type.
 */
public enum SqlFormat {
    POSTGRESQL("PostgreSQL", true),
    MYSQL("MySQL", false),
    SQL_SERVER("SQL Server", false),
    ORACLE("Oracle", false),
    UNKNOWN("Unknown SQL Server Type", false);

    private final String displayName;
    private final boolean migrationFromSql;

    SqlFormat(String displayName, boolean migrationFromSql) {
        this.displayName = displayName;
        this.migrationFromSql = migrationFromSql;
    }

    /**
     * Accepts the display name or the constant name, ignoring case; anything else is UNKNOWN.
     */
    public static SqlFormat fromString(String type) {
        for (SqlFormat format : values())
            if (format.displayName.equalsIgnoreCase(type) || format.name().equalsIgnoreCase(type))
                return format;
        return UNKNOWN;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean supportsMigrationFromSql() {
        return migrationFromSql;
    }

    public boolean supportsMigrationToSql() {
        return false;
    }

    public boolean supportsSqlImport() {
        return false;
    }

    public boolean supportsSqlExport() {
        return false;
    }
}
