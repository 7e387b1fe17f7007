package t3.utils.connman;

import org.eclipse.swt.graphics.Color;

/**
 * The colours a connection can be marked with; its swatch shows in the connection tree.
 */
public enum ConnectionColor {
    NONE(-1, -1, -1),
    RED(229, 57, 53),
    ORANGE(251, 140, 0),
    YELLOW(253, 216, 53),
    GREEN(67, 160, 71),
    BLUE(30, 136, 229),
    PURPLE(142, 36, 170),
    GRAY(117, 117, 117);

    private final int red;
    private final int green;
    private final int blue;
    private Color color;

    ConnectionColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /**
     * The colour with this name in any case; NONE for a missing or unknown name.
     */
    public static ConnectionColor fromName(String name) {
        for (ConnectionColor value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return NONE;
    }

    /**
     * The SWT colour, or null for NONE. The colour holds no system resource, so it is kept.
     */
    public Color toSwtColor() {
        if (this == NONE) {
            return null;
        }
        if (color == null) {
            color = new Color(red, green, blue);
        }
        return color;
    }
}
