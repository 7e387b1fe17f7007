package t3.utils.gui;

import org.eclipse.swt.graphics.Color;

/**
 * Colour factory. SWT colours made without a device hold no system resource, so nothing has to
 * dispose them.
 */
public final class Colors {

    private Colors() {
    }

    public static Color rgb(int red, int green, int blue) {
        return new Color(red, green, blue);
    }
}
