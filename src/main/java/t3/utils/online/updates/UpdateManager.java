/*
 * Checks an update feed on demand and tells the user the result. performManualUpdateCheck reads
 * this build's version from a bundled resource, gets the feed address from updates.properties,
 * fetches and reads the JSON feed, compares the two versions and posts an information or error
 * dialog to the UI thread. The instance holds no state, so every check reads the settings and the
 * feed afresh.
 */
package t3.utils.online.updates;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import t3.utils.SettingsPaths;
import t3.utils.swt.SwtUtil;

/**
 * Checks the update feed for a newer version. The feed's address is the feedUrl setting in
 * updates.properties in the settings folder (the copy shipped with the program sets none). The
 * feed is a JSON object: {"version": "1.2.0", "downloadUrl": "..."}, downloadUrl optional.
 */
public final class UpdateManager {

    static final String SETTINGS_FILE = "updates.properties";
    static final String FEED_URL = "feedUrl";
    public static final String TITLE = "Check for Updates";

    private static final UpdateManager INSTANCE = new UpdateManager();

    private UpdateManager() {
    }

    public static UpdateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Asks the feed and shows the answer: up to date, a newer version, or what went wrong. Blocks
     * while the feed is asked, so it runs off the UI thread; the dialog is opened on the UI
     * thread.
     */
    public void performManualUpdateCheck() {
        // A build without version.properties reports "0", so any feed version with a non-zero part
        // counts as newer.
        String own = getCurrentVersion();
        boolean failed = false;
        String message;
        try {
            Feed feed = readFeed(getFeedUrl());
            // Only a feed version strictly greater counts as newer; an equal or older feed version
            // gives the up-to-date message.
            if (compareVersions(feed.version(), own) > 0) {
                message = "A newer version is available: Eldanex " + feed.version() + " (you have " + own + ")."
                        + (feed.downloadUrl() != null ? "\nDownload: " + feed.downloadUrl() : "");
            } else {
                message = "Eldanex " + own + " is up to date.";
            }
        } catch (IOException | RuntimeException e) {
            failed = true;
            message = "Could not check for updates: " + (e.getMessage() != null ? e.getMessage() : e.toString());
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the check ends with no log line and no dialog.
            Thread.currentThread().interrupt();
            return;
        }
        Logger.info("Update check: {}", message);
        // The lambda can capture only effectively final locals, hence these copies.
        final boolean error = failed;
        final String text = message;
        SwtUtil.runOnUiThread(() -> {
            if (error) {
                MessageDialog.openError(Display.getDefault().getActiveShell(), TITLE, text);
            } else {
                MessageDialog.openInformation(Display.getDefault().getActiveShell(), TITLE, text);
            }
        });
    }

    private record Feed(String version, String downloadUrl) {
    }

    private static Feed readFeed(String feedUrl) throws IOException, InterruptedException {
        // The connection gets 10 seconds and the whole request 15, so an unreachable feed fails
        // instead of blocking the calling thread indefinitely.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        HttpRequest request = HttpRequest.newBuilder(URI.create(feedUrl)).timeout(Duration.ofSeconds(15)).GET().build();
        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new IOException("the update feed " + feedUrl + " cannot be reached", e);
        }
        // The client keeps the default redirect policy of never following, so a redirect status
        // also ends up here as a failure.
        if (response.statusCode() != 200) {
            throw new IOException("the update feed " + feedUrl + " answered HTTP " + response.statusCode());
        }
        JsonElement feed = JsonParser.parseString(response.body());
        // A top-level array or primitive gives null and is reported the same way as an object
        // without a version.
        JsonObject object = feed.isJsonObject() ? feed.getAsJsonObject() : null;
        if (object == null || !object.has("version")) {
            throw new IOException("the update feed " + feedUrl + " gives no version");
        }
        // The version is trimmed before comparison; downloadUrl is used as given.
        return new Feed(object.get("version").getAsString().trim(),
                object.has("downloadUrl") ? object.get("downloadUrl").getAsString() : null);
    }

    private static String getFeedUrl() throws IOException {
        Properties settings = new Properties();
        Path folder = SettingsPaths.getCommonSettingsPath();
        // Without a settings folder, the bundled copy of the file is read.
        Path file = folder == null ? null : folder.resolve(SETTINGS_FILE);
        // A copy in the settings folder replaces the bundled resource, which is looked up in this
        // class's package.
        try (InputStream in = file != null && Files.isRegularFile(file)
                ? Files.newInputStream(file)
                : UpdateManager.class.getResourceAsStream(SETTINGS_FILE)) {
            // A missing resource leaves the properties empty, so the blank-address error below is
            // raised.
            if (in != null) settings.load(in);
        }
        String url = settings.getProperty(FEED_URL, "").trim();
        if (url.isEmpty()) {
            throw new IOException("no update feed is set (" + FEED_URL + " in " + SETTINGS_FILE + " in the settings folder)");
        }
        return url;
    }

    /**
     * The version of this build, written into version.properties when the program is built.
     */
    public static String getCurrentVersion() {
        Properties properties = new Properties();
        // Resolved relative to this class's package.
        try (InputStream in = UpdateManager.class.getResourceAsStream("version.properties")) {
            if (in != null) properties.load(in);
        } catch (IOException e) {
            Logger.warn(e, "Cannot read the program version");
        }
        // A read failure is logged and treated like a missing file.
        return properties.getProperty("version", "0");
    }

    /**
     * Compares dotted versions part by part, numerically where both parts are numbers.
     */
    static int compareVersions(String left, String right) {
        // Splits on dots and hyphens; a side with fewer parts is padded with "0". For example,
        // "1.10.0" against "1.9" compares 1 with 1, then 10 with 9, giving a positive result, and
        // "1.2" against "1.2.0" gives 0.
        String[] a = left.split("[.-]");
        String[] b = right.split("[.-]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            // Parts are compared as numbers only when both are all digits; otherwise they are
            // compared as text, so "rc" against "0" is positive. A digit run too long for a long
            // throws NumberFormatException, which the caller reports as a failure.
            int result = x.matches("\\d+") && y.matches("\\d+")
                    ? Long.compare(Long.parseLong(x), Long.parseLong(y))
                    : x.compareTo(y);
            if (result != 0) return result;
        }
        return 0;
    }
}
