package t3.mcp.context;

/**
 * The kinds of editor tab an AI Helper can attach; OTHER for every tab of no listed kind.
 */
public enum TabType {
    INTELLISHELL,
    COLLECTION_VIEWER,
    AGGREGATION,
    VIEW,
    OTHER
}
