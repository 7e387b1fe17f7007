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

    /**
     * Like rgb, with each channel held within 0..255, e.g. a channel raised past white.
     */
    public static Color rgbColor(int red, int green, int blue) {
        return rgb(clamp(red), clamp(green), clamp(blue));
    }

    private static int clamp(int channel) {
        return Math.max(0, Math.min(255, channel));
    }
}
