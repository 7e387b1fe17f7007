package app.utils.docsview;

import java.util.Objects;

/**
 * How table cells render values: coloured by type or plain, and the longest text shown before a
 * value is cut with an ellipsis.
 */
public class CellStyle {

    private static final CellStyle global = new CellStyle(true, 200);

    private final boolean colorByType;
    private final int maxTextLength;

    public CellStyle(final boolean colorByType, final int maxTextLength) {
        this.colorByType = colorByType;
        this.maxTextLength = maxTextLength;
    }

    /**
     * The style used when neither the view state nor the view sets one.
     */
    public static CellStyle getGlobal() {
        return global;
    }

    public boolean isColorByType() {
        return colorByType;
    }

    public int getMaxTextLength() {
        return maxTextLength;
    }

    /**
     * The text shown in a cell: cut to the maximum length with an ellipsis.
     */
    public String clip(final String text) {
        if (text == null || maxTextLength <= 0 || text.length() <= maxTextLength) {
            return text;
        }
        return text.substring(0, maxTextLength) + "\u2026";
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof CellStyle)) {
            return false;
        }
        final CellStyle style = (CellStyle) other;
        return style.colorByType == colorByType && style.maxTextLength == maxTextLength;
    }

    @Override
    public int hashCode() {
        return Objects.hash(colorByType, maxTextLength);
    }
}
