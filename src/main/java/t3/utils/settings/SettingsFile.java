package t3.utils.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.pmw.tinylog.Logger;

import t3.utils.SettingsPaths;

/**
 * One properties file in the settings folder, read afresh on every load so the folder can change
 * between runs and tests.
 */
public final class SettingsFile {

    private final String name;

    public SettingsFile(String name) {
        this.name = name;
    }

    /**
     * Empty when the file is missing or unreadable.
     */
    public Properties load() {
        Properties values = new Properties();
        Path file = path();
        if (file == null || !Files.isRegularFile(file)) return values;
        try (InputStream in = Files.newInputStream(file)) {
            values.load(in);
        } catch (IOException e) {
            Logger.warn(e, "Cannot read {}", file);
        }
        return values;
    }

    public void save(Properties values) {
        Path file = path();
        if (file == null) return;
        try (OutputStream out = Files.newOutputStream(file)) {
            values.store(out, null);
        } catch (IOException e) {
            Logger.error(e, "Cannot write {}", file);
        }
    }

    private Path path() {
        Path folder = SettingsPaths.getCommonSettingsPath();
        return folder == null ? null : folder.resolve(name);
    }
}
