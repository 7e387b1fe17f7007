package t3.utils.gui.theming;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.pmw.tinylog.Logger;

/**
 * Holds the theme in use. The program ships one light theme: its colours are read from
 * light.properties next to this class ("key=red,green,blue"), its icons from the icon folder.
 */
public final class ThemeManager {

    public static final ThemeManager INSTANCE = new ThemeManager("light", false);

    private final String name;
    private final boolean dark;
    private final Map<String, RGB> colors = new HashMap<>();

    private ThemeManager(String name, boolean dark) {
        this.name = name;
        this.dark = dark;
        load();
    }

    private void load() {
        Properties table = new Properties();
        try (InputStream in = ThemeManager.class.getResourceAsStream(name + ".properties")) {
            if (in != null) table.load(in);
        } catch (IOException e) {
            Logger.warn(e, "Cannot read theme {}", name);
        }
        for (String key : table.stringPropertyNames()) {
            String[] parts = table.getProperty(key).split(",");
            if (parts.length != 3) {
                Logger.warn("Theme {}: colour {} is not red,green,blue", name, key);
                continue;
            }
            colors.put(key, new RGB(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim())));
        }
    }

    public boolean isDark() {
        return dark;
    }

    /**
     * Null when the theme does not name the key.
     */
    public Color getColor(String key) {
        RGB rgb = colors.get(key);
        return rgb == null ? null : new Color(rgb);
    }

    public String getIconPath() {
        return "/t3/utils/gui/icons/";
    }
}
