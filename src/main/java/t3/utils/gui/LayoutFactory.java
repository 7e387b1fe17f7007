package t3.utils.gui;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Layout;

public final class LayoutFactory {

    private LayoutFactory() {
    }

    /**
     * A grid of the given number of columns with SWT's default margins and spacing.
     */
    public static Layout createGridLayout(int columns) {
        return new GridLayout(columns, false);
    }
}
