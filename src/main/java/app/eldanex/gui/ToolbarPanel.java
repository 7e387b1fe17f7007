package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;

/**
 * The global toolbar's row: named sections of icons side by side.
 */
class ToolbarPanel extends Composite {

    ToolbarPanel(Composite parent) {
        super(parent, SWT.NONE);
        RowLayout layout = new RowLayout(SWT.HORIZONTAL);
        layout.center = true;
        layout.marginTop = 0;
        layout.marginBottom = 0;
        setLayout(layout);
    }

    /**
     * One named group of icons; items go into its tool bar.
     */
    static class Section {

        final Composite composite;
        final ToolBar toolBar;

        Section(ToolbarPanel panel, String title) {
            composite = new Composite(panel, SWT.NONE);
            RowLayout layout = new RowLayout(SWT.HORIZONTAL);
            layout.center = true;
            composite.setLayout(layout);
            new Label(composite, SWT.NONE).setText(title);
            toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);
        }
    }
}
