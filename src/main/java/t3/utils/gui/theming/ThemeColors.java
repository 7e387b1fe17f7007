package t3.utils.gui.theming;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public final class ThemeColors {

    private ThemeColors() {
    }

    /**
     * The theme's text colour, or the system's widget text colour when the theme names none.
     */
    public static Color defaultColor() {
        return Theme.getColor("text", Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
    }
}
