package t3.utils.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.graphics.Color;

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
     * The colour with the given alpha (0 transparent, 255 opaque).
     */
    public static Color withAlpha(Color color, int alpha) {
        return ALPHA_COLORS.computeIfAbsent(color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," + alpha,
                key -> new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
    }
}
