package t3.utils.swt;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;

/**
 * Builds a GridLayout, starting from SWT's defaults (one column, 5 pixel margins and spacing).
 * fillDefaults and swtDefaults hand out JFace's factory for the callers written in its style.
 */
public final class GridLayoutBuilder {

    private final GridLayout layout = new GridLayout();

    private GridLayoutBuilder() {
    }

    public static GridLayoutBuilder create() {
        return new GridLayoutBuilder();
    }

    public static GridLayoutFactory fillDefaults() {
        return GridLayoutFactory.fillDefaults();
    }

    public static GridLayoutFactory swtDefaults() {
        return GridLayoutFactory.swtDefaults();
    }

    public GridLayoutBuilder columns(int columns) {
        layout.numColumns = columns;
        return this;
    }

    /**
     * SWT.DEFAULT (-1) leaves that margin as it is.
     */
    public GridLayoutBuilder margins(int width, int height) {
        if (width != SWT.DEFAULT) layout.marginWidth = width;
        if (height != SWT.DEFAULT) layout.marginHeight = height;
        return this;
    }

    /**
     * Margins per side, in the order of JFace's extendedMargins; the uniform margins become 0.
     */
    public GridLayoutBuilder margins(int left, int right, int top, int bottom) {
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginLeft = left;
        layout.marginRight = right;
        layout.marginTop = top;
        layout.marginBottom = bottom;
        return this;
    }

    public GridLayoutBuilder spacing(int horizontal, int vertical) {
        layout.horizontalSpacing = horizontal;
        layout.verticalSpacing = vertical;
        return this;
    }

    public GridLayout build() {
        return layout;
    }
}
