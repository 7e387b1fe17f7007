package t3.utils.shortcuts;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.pmw.tinylog.Logger;

import t3.utils.SettingsPaths;

/**
 * The key of each shortcut: its default, unless shortcuts.properties in the settings folder binds
 * another, e.g. {@code MAIN_MENU_VIEW_CLOSE_TAB=M1+F4} (keys as JFace writes them; an empty value
 * removes the shortcut). The file is read again each time a key is asked for, so a change shows
 * the next time a menu is opened.
 */
public final class ShortcutTable {

    static final String FILE_NAME = "shortcuts.properties";

    private static final ShortcutTable INSTANCE = new ShortcutTable();

    private ShortcutTable() {
    }

    public static ShortcutTable getInstance() {
        return INSTANCE;
    }

    /**
     * The SWT accelerator bound to the shortcut, 0 for none.
     */
    public int getAccelerator(ShortcutId id) {
        String bound = readUserKeys().getProperty(id.name());
        if (bound == null) return id.getDefaultAccelerator();
        if (bound.isBlank()) return 0;
        try {
            return SWTKeySupport.convertKeyStrokeToAccelerator(KeyStroke.getInstance(bound.trim()));
        } catch (ParseException | IllegalArgumentException e) {
            Logger.warn("Shortcut {}: cannot read key '{}', the default is used", id, bound);
            return id.getDefaultAccelerator();
        }
    }

    private static Properties readUserKeys() {
        Properties keys = new Properties();
        Path folder = SettingsPaths.getCommonSettingsPath();
        Path file = folder == null ? null : folder.resolve(FILE_NAME);
        if (file == null || !Files.isRegularFile(file)) return keys;
        try (InputStream in = Files.newInputStream(file)) {
            keys.load(in);
        } catch (IOException e) {
            Logger.warn(e, "Cannot read {}", file);
        }
        return keys;
    }
}
