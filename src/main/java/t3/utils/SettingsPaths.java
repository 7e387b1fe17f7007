package t3.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.pmw.tinylog.Logger;

/**
 * The one folder that holds every settings file: the system property eldanex.home if set (runs
 * and tests point it at a scratch folder), otherwise ~/.eldanex.
 */
public final class SettingsPaths {

    public static final String HOME_PROPERTY = "eldanex.home";

    private SettingsPaths() {
    }

    /**
     * Read on every call so a changed property takes effect; the folder is created if missing.
     * Returns null only when the folder cannot be created.
     */
    public static Path getCommonSettingsPath() {
        String home = System.getProperty(HOME_PROPERTY);
        Path path = home != null && !home.isBlank()
                ? Paths.get(home)
                : Paths.get(System.getProperty("user.home"), ".eldanex");
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            Logger.error(e, "Cannot create settings folder {}", path);
            return null;
        }
        return path;
    }
}
