package t3.utils.gui.theming;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public final class ThemeColors {

    private ThemeColors() {
    }

    /**
     * The theme's panel background colour, or the system's widget background colour when the theme
     * names none. Panels that tint themselves (e.g. out-of-date results) return to it.
     */
    public static Color defaultColor() {
        return Theme.getColor("background", Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
    }
}
