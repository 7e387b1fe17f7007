package t3.utils.connman;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import t3.eldanex.gui.prefs.ConnectionSettings;
import t3.model.Connection;
import t3.model.tree.nodes.ConnectionNode;

/**
 * State shared by the parts of one connection tree: the nodes made so far, so that a refresh keeps
 * their expansion, and the tooltips of connections.
 */
class TreeContext {

    final Map<UUID, ConnectionNode> connectionNodes = new HashMap<>();
    final Map<Object, Object[]> children = new HashMap<>();
    final Tooltips tooltips = new Tooltips();

    static class Tooltips {

        /** The connection's name, address and server type, one to a line. */
        String getTooltip(Connection connection) {
            ConnectionSettings settings = connection.getConnectionSettings();
            return connection.getName() + "\n"
                    + connection.getHost() + ":" + connection.getPort() + "\n"
                    + settings.getServerType().getSpecificTypeString();
        }
    }
}
