package t3.utils.export.source;

import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.viewers.StyledString;

/**
 * Where a job reads its data: a connection and, below it, a database and a collection. Version 1
 * script jobs stored the source object itself, so implementations stay XStream-serialisable; later
 * versions store toMap, whose "type" names the ExportSourceType that ExportSourceFactory rebuilds.
 */
public interface ExportSource {
    UUID getConnectionId();

    String getConnectionName();

    String getDatabaseName();

    String getCollectionName();

    String getDatabaseHint();

    String getCollectionHint();

    boolean isValid();

    StyledString getStyledLabel();

    Map toMap();
}
