package t3.utils;

/**
 * Identifies toolbar icons in usage logs.
 */
public enum ToolbarIconId {
    SQLTOMONGO("sql-to-mongo");

    private final String id;

    ToolbarIconId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
