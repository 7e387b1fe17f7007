/*
 * Each test builds an AppContext with settings under a temp home. Where a feed is needed, it
 * starts the JDK's HttpServer on loopback to serve one fixed JSON body and writes
 * updates.properties pointing at it. checkForUpdates fires the menu item and pumps events while a
 * timer waits for the update dialog, records its title and label texts, and closes it. The tests
 * check the messages for a newer version, the same version, an unreachable feed, no feed set, and
 * a feed without a version.
 */
package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import t3.utils.SettingsPaths;
import t3.utils.online.updates.UpdateManager;

/**
 * Help > Check for Updates against a feed served on loopback.
 */
class UpdateCheckTest {

    @TempDir
    Path home;
    Display display;
    AppContext app;
    HttpServer feed;

    @BeforeEach
    void start() {
        System.setProperty(SettingsPaths.HOME_PROPERTY, home.toString());
        display = Display.getDefault();
        app = new AppContext(display);
    }

    @AfterEach
    void stop() {
        // The feed server exists only in tests that called serveFeed.
        if (feed != null) feed.stop(0);
        AppContext.getShell().dispose();
        System.clearProperty(SettingsPaths.HOME_PROPERTY);
    }

    void serveFeed(String json) throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        feed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        feed.createContext("/feed.json", exchange -> {
            // Every request to /feed.json gets status 200 and the same body, with its exact byte
            // length as the content length.
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        feed.start();
        // The URL is built from the port the server actually bound.
        setFeedUrl("http://127.0.0.1:" + feed.getAddress().getPort() + "/feed.json");
    }

    void setFeedUrl(String url) throws IOException {
        // Overwrites updates.properties under the temp home, so a second serveFeed call replaces
        // the earlier feed URL.
        Files.writeString(home.resolve("updates.properties"), "feedUrl=" + url + "\n");
    }

    /**
     * Chooses the menu item and returns the title and text of the dialog that answers; the item
     * is disabled while the check runs and enabled again after.
     */
    String[] checkForUpdates() {
        MenuBarManager menus = app.menuBarManager;
        String[] shown = new String[2];
        // The closer polls every 50 ms until a visible shell titled UpdateManager.TITLE appears,
        // records its title and label texts, and closes it. A one-element-per-part array lets the
        // anonymous class hand the result back.
        Runnable closer = new Runnable() {
            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (UpdateManager.TITLE.equals(shell.getText()) && shell.isVisible()) {
                        shown[0] = shell.getText();
                        shown[1] = String.join(" ", labels(shell, new ArrayList<>()));
                        shell.close();
                        return;
                    }
                }
                display.timerExec(50, this);
            }
        };
        menus.checkForUpdateItem.notifyListeners(SWT.Selection, new Event());
        // Checked right after the selection, before the loop below has pumped any events.
        assertFalse(menus.checkForUpdateItem.isEnabled());
        display.timerExec(50, closer);
        long end = System.currentTimeMillis() + 20000;
        // Waits until both the answer was captured and the item is enabled again, or 20 seconds
        // pass; display.sleep idles until an event or the closer's timer wakes it.
        while ((shown[1] == null || !menus.checkForUpdateItem.isEnabled()) && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) display.sleep();
        }
        assertNotNull(shown[1], "no answer shown");
        assertTrue(menus.checkForUpdateItem.isEnabled());
        return shown;
    }

    static List<String> labels(Composite parent, List<String> texts) {
        for (Control child : parent.getChildren()) {
            // Collects non-empty label texts depth first, so the joined answer follows the
            // dialog's widget order.
            if (child instanceof Label && !((Label) child).getText().isEmpty()) texts.add(((Label) child).getText());
            if (child instanceof Composite) labels((Composite) child, texts);
        }
        return texts;
    }

    @Test
    void newerVersionIsReported() throws IOException {
        // A feed naming version 1.0.10 with a download URL; the answer must name that version and
        // the archive file.
        serveFeed("{\"version\": \"1.0.10\", \"downloadUrl\": \"http://127.0.0.1/eldanex-1.0.10.tar.gz\"}");
        String text = checkForUpdates()[1];
        assertTrue(text.contains("A newer version is available: Eldanex 1.0.10"), text);
        assertTrue(text.contains("eldanex-1.0.10.tar.gz"), text);
    }

    @Test
    void sameVersionIsUpToDate() throws IOException {
        // Feeding the running version back must be reported as up to date.
        serveFeed("{\"version\": \"" + UpdateManager.getCurrentVersion() + "\"}");
        assertTrue(checkForUpdates()[1].contains("is up to date"));
    }

    @Test
    void unreachableFeedIsReported() throws IOException {
        int port;
        // Binds a free loopback port and releases it at once, so the feed URL below points at a
        // port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        setFeedUrl("http://127.0.0.1:" + port + "/feed.json");
        String text = checkForUpdates()[1];
        assertTrue(text.contains("Could not check for updates") && text.contains("cannot be reached"), text);
    }

    @Test
    void feedWithoutVersionOrUnsetIsAnError() throws IOException {
        // No updates.properties is written before this first check, so no feed is set; the second
        // check serves JSON with "latest" but no "version" key.
        assertTrue(checkForUpdates()[1].contains("no update feed is set"));
        serveFeed("{\"latest\": \"2.0\"}");
        assertTrue(checkForUpdates()[1].contains("gives no version"));
    }
}
