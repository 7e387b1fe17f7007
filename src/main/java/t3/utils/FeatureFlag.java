package t3.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.pmw.tinylog.Logger;

/**
 * Rollout switches, not licences: each is on unless the settings file feature-flags.properties
 * in the settings folder sets its name to false.
 */
public enum FeatureFlag {
    AI_HELPER_GLOBAL,
    TEAM_SHARING;

    static final String FILE_NAME = "feature-flags.properties";

    public boolean isEnabled() {
        Path folder = SettingsPaths.getCommonSettingsPath();
        Path file = folder == null ? null : folder.resolve(FILE_NAME);
        if (file == null || !Files.isRegularFile(file)) return true;
        Properties flags = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            flags.load(in);
        } catch (IOException e) {
            Logger.warn(e, "Cannot read {}; flag {} stays on", file, name());
            return true;
        }
        return !"false".equalsIgnoreCase(flags.getProperty(name(), "true").trim());
    }
}
