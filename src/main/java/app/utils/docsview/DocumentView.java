package app.utils.docsview;

/**
 * The documents shown in a tab, in tree, table or JSON presentation. The View menu drives it.
 * "Selected" is the mode the view was asked for, "active" the mode it shows now.
 */
public interface DocumentView {

    /** Reloads the documents from the server. */
    void refreshDocument();

    DocumentPane getActivePane();

    boolean isRefreshable();

    boolean isTreeViewSelected();

    boolean isTableViewSelected();

    boolean isJsonViewSelected();

    void stepIntoColumn();

    void stepIntoCell();

    void stepOut();

    void setViewMode(ViewMode mode);

    boolean isJsonViewActive();

    boolean isTableViewActive();

    boolean isTreeViewActive();
}
