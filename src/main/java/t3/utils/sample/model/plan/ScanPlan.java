package t3.utils.sample.model.plan;

import t3.utils.connman.ConnectionHandle;

/**
 * What a schema scan reads: the newest sampleSize documents of one collection.
 */
public record ScanPlan(ConnectionHandle connection, String database, String collection, int sampleSize) {
}
