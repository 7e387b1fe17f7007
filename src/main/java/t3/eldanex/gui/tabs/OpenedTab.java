/*
 * Shows one database's script in an editor tab: the constructor titles the tab after the database,
 * keeps the connection and builds its single ScriptEditor.
 */
package t3.eldanex.gui.tabs;

import java.util.List;

import t3.utils.connman.ConnectionHandle;
import t3.utils.widgets.editor.EditorArea;
import t3.utils.widgets.editor.EditorTab;

/**
 * A script tab on a database of a connection, with one script editor.
 */
public class OpenedTab extends EditorTab {

    private final ConnectionHandle connection;
    private final String database;
    private final List<ScriptEditor> editors;

    public OpenedTab(EditorArea area, ConnectionHandle connection, String database) {
        super(area, "Script: " + database);
        this.connection = connection;
        this.database = database;
        // List.of gives a fixed list, so the tab keeps exactly this one editor.
        editors = List.of(new ScriptEditor(content));
        // Lays out the inherited content area again so the newly added editor gets its size.
        content.layout(true, true);
    }

    public List<ScriptEditor> getEditors() {
        return editors;
    }

    public ConnectionHandle getConnection() {
        return connection;
    }

    public String getDatabase() {
        return database;
    }
}
