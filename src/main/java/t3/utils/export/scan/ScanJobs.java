package t3.utils.export.scan;

import t3.model.Connection;
import t3.utils.tree.CollectionNode;

/**
 * The scan job of a node of a connection tree.
 */
public final class ScanJobs {

    private ScanJobs() {
    }

    /**
     * A collection node gives the schema scan of its collection; other nodes give none (null).
     */
    public static ScanJob forNode(Object treeNode) {
        if (!(treeNode instanceof CollectionNode)) return null;
        CollectionNode node = (CollectionNode) treeNode;
        Connection connection = node.getConnectionNode().getConnection();
        return connection == null ? null : new SchemaScanJob(connection.getId(), node.getDatabaseNode().getName(), node.getCollectionName());
    }
}
