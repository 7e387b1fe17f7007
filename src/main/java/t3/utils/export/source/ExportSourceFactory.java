/*
 * Picks the ExportSource class for a stored type and passes it the map. COLLECTION is the only
 * constant, so any other type reaches the exception.
 */
package t3.utils.export.source;

import java.util.Map;

/**
 * Rebuilds an ExportSource from the map its toMap wrote.
 */
public class ExportSourceFactory {
    private ExportSourceFactory() {
    }

    public static ExportSource create(ExportSourceType type, Map map) {
        switch (type) {
            case COLLECTION:
                return new CollectionSource(map);
            default:
                throw new IllegalArgumentException("Unknown export source type: " + type);
        }
    }
}
