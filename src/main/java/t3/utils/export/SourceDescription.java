package t3.utils.export;

import org.eclipse.jface.viewers.StyledString;

/**
 * Text for a source: its connection, database and collection, plain or styled with their hints.
 */
public interface SourceDescription {
    String describe();

    StyledString getStyledDescription();

    String getDatabase();

    String getCollection();

    String getDatabaseHint();

    String getCollectionHint();

    String getConnectionName();
}
