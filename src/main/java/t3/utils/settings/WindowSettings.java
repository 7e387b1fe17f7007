/*
 * Keeps window sizes in one properties file through SettingsFile. Each get and set reloads the
 * whole file, and each set rewrites it; the synchronized methods keep two concurrent saves from
 * losing one another's changes.
 */
package t3.utils.settings;

import java.util.Properties;

/**
 * Remembered window sizes, in window-settings.properties as NAME.width and NAME.height.
 */
public final class WindowSettings {

    private static final WindowSettings INSTANCE = new WindowSettings();

    private final SettingsFile file = new SettingsFile("window-settings.properties");

    private WindowSettings() {
    }

    public static WindowSettings getInstance() {
        return INSTANCE;
    }

    public WindowKey getWindowKey(String name) {
        return new WindowKey(name);
    }

    /**
     * {width, height}; the defaults stand for a size never saved or unreadable.
     */
    public synchronized int[] getSize(WindowKey key, int defaultWidth, int defaultHeight) {
        Properties values = file.load();
        try {
            // If either value fails to parse, both defaults are returned together, never a mix of
            // one saved and one default value.
            return new int[] {
                Integer.parseInt(values.getProperty(key.name() + ".width", String.valueOf(defaultWidth))),
                Integer.parseInt(values.getProperty(key.name() + ".height", String.valueOf(defaultHeight))) };
        } catch (NumberFormatException e) {
            return new int[] { defaultWidth, defaultHeight };
        }
    }

    public synchronized void setSize(WindowKey key, int width, int height) {
        // Loading first keeps the sizes already saved for other windows in the rewritten file.
        Properties values = file.load();
        values.setProperty(key.name() + ".width", String.valueOf(width));
        values.setProperty(key.name() + ".height", String.valueOf(height));
        file.save(values);
    }
}
