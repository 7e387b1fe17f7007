package t3.utils.connman;

import java.util.UUID;

/**
 * What other areas show of a connection: its id and names.
 */
public interface ConnectionInfo {

    UUID getId();

    String getName();

    /**
     * The name with the address, e.g. "Local MongoDB (localhost:27017)".
     */
    String getDisplayName();
}
