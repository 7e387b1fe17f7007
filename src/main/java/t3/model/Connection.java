/*
 * Holds a saved connection's identity, address and settings for the trees; the fields are
 * protected and have no setters here, so subclasses or same-package code fill them.
 */
package t3.model;

import java.util.UUID;

import app.utils.net.ServerAddress;

import t3.eldanex.gui.prefs.ConnectionSettings;
import t3.model.tree.TreeItem;

/**
 * A connection as the trees show it: its id, name, address and settings.
 */
public class Connection implements TreeItem, ServerAddress {

    protected UUID id;
    protected String name;
    protected String host;
    protected int port;
    /**
     * Starts as default settings rather than null.
     */
    protected ConnectionSettings settings = new ConnectionSettings();

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public ConnectionSettings getConnectionSettings() {
        return settings;
    }
}
