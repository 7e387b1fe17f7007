package t3.utils.telemetry;

import org.pmw.tinylog.Logger;

/**
 * Product telemetry. There is no endpoint: each event goes to the log.
 */
public enum Telemetry {
    INSTANCE;

    public void logAiHelperSettingsOpened(String source) {
        Logger.info("telemetry: AI Helper settings opened from {}", source);
    }
}
