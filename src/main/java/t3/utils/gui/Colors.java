package t3.utils.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Colour factory. SWT colours made without a device hold no system resource, so nothing has to
 * dispose them.
 */
public final class Colors {

    /** Label providers ask for the same translucent colour on every paint. */
    private static final Map<String, Color> ALPHA_COLORS = new ConcurrentHashMap<>();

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

    /**
     * The colour as it shows at the given alpha (0 transparent, 255 opaque) over a list's
     * background. It is made opaque, as tables ignore alpha when they draw text.
     */
    public static Color withAlpha(Color color, int alpha) {
        return ALPHA_COLORS.computeIfAbsent(color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," + alpha, key -> {
            Color back = Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
            return new Color(blend(color.getRed(), back.getRed(), alpha), blend(color.getGreen(), back.getGreen(), alpha),
                    blend(color.getBlue(), back.getBlue(), alpha));
        });
    }

    private static int blend(int front, int back, int alpha) {
        return (front * alpha + back * (255 - alpha)) / 255;
    }
}
