package t3.eldanex.gui.chatGPT.schema;

import java.util.UUID;

/**
 * Names one collection of one connection.
 */
public record CollectionKey(UUID connectionId, String connectionName, String databaseName, String collectionName) {

    public String getCollectionName() {
        return collectionName;
    }
}
