package t3.utils.analytics;

import org.pmw.tinylog.Logger;

/**
 * Records what the user does. There is no analytics endpoint: each event goes to the log.
 */
public enum UsageTracker {
    INSTANCE;

    public void logClickOnToolbarIcon(String iconId) {
        Logger.info("usage: toolbar icon clicked: {}", iconId);
    }
}
