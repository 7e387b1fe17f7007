package t3.utils.gui.theming;

import org.eclipse.swt.graphics.Color;

/**
 * Colour lookup by key in the current theme.
 */
public final class Theme {

    private Theme() {
    }

    public static Color getColor(String key, Color fallback) {
        Color color = ThemeManager.INSTANCE.getColor(key);
        return color != null ? color : fallback;
    }
}
