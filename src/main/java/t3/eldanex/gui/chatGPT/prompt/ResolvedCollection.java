package t3.eldanex.gui.chatGPT.prompt;

import t3.utils.connman.ConnectionHandle;

/**
 * The open connection and database where a collection was found.
 */
record ResolvedCollection(ConnectionHandle connection, TextValue databaseName) {

    ConnectionHandle getConnection() {
        return connection;
    }

    TextValue getDatabaseName() {
        return databaseName;
    }
}
