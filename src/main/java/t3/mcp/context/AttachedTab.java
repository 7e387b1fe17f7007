package t3.mcp.context;

import java.util.UUID;

/**
 * An editor tab as the AI Helper sees it: which tab, what kind, and the connection, database and
 * collection it shows. Two values are equal when every component is.
 */
public record AttachedTab(UUID tabId, String tabName, TabType tabType, boolean connectionAvailable,
        String connectionId, String connectionName, String databaseName, String collectionName) {
}
