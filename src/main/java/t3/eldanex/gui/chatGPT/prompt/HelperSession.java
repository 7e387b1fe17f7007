package t3.eldanex.gui.chatGPT.prompt;

import t3.utils.connman.ConnectionHandle;

/**
 * AI-generated code and where to open it: connection, database and collection.
 */
record HelperSession(ConnectionHandle connection, String database, PromptValue collection, String queryCode) {

    ConnectionHandle getConnection() {
        return connection;
    }

    String prompt() {
        return queryCode;
    }

    String getQueryText() {
        return queryCode;
    }
}
