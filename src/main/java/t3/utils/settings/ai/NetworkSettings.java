/*
 * Reads and writes the AI Helper's proxy through one shared instance backed by a settings file,
 * calling load() on the file for every getter. getProxy combines host and port into an HTTP proxy,
 * or a direct connection when either is missing. save writes both values together and only then
 * notifies the listeners, so a listener that reads the settings sees the new proxy.
 */
package t3.utils.settings.ai;

import java.beans.PropertyChangeListener;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Widget;

import t3.utils.settings.SettingsFile;

/**
 * The HTTP proxy the AI Helper's requests go through, in network.properties: proxyHost and
 * proxyPort. No host means a direct connection. Listeners hear every save.
 */
public final class NetworkSettings {

    private static final NetworkSettings INSTANCE = new NetworkSettings();

    private final SettingsFile file = new SettingsFile("network.properties");
    private final PropertyListeners listeners = new PropertyListeners(this);

    private NetworkSettings() {
    }

    public static NetworkSettings getInstance() {
        return INSTANCE;
    }

    public String getProxyHost() {
        return file.load().getProperty("proxyHost", "").trim();
    }

    /**
     * 0 when unset or not a number.
     */
    public int getProxyPort() {
        try {
            // The default "0" and the trim make an absent key or " 8080 " parse cleanly, to 0 and
            // 8080. Text such as "abc" also ends as 0.
            return Integer.parseInt(file.load().getProperty("proxyPort", "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Proxy getProxy() {
        String host = getProxyHost();
        // A port of 0 or below counts as unset, so a host without a usable port still means a
        // direct connection.
        if (host.isEmpty() || getProxyPort() <= 0) return Proxy.NO_PROXY;
        // createUnresolved leaves the host name unresolved, so building the proxy does no DNS
        // lookup.
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, getProxyPort()));
    }

    public void save(String proxyHost, int proxyPort) {
        Properties values = new Properties();
        // trimToEmpty turns a null host into "", which getProxy reads as a direct connection.
        values.setProperty("proxyHost", StringUtils.trimToEmpty(proxyHost));
        values.setProperty("proxyPort", String.valueOf(proxyPort));
        file.save(values);
        listeners.fire("proxy");
    }

    public void addPropertyChangeListener(PropertyChangeListener listener, Widget owner) {
        listeners.add(listener, owner);
    }
}
