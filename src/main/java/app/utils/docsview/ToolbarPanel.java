package app.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * A panel with its content on the left and a vertical tool bar on the right. The tool bar is
 * filled in the constructor; the content is built there too when build is true, otherwise the
 * subclass calls build() itself once its own fields are set.
 */
public abstract class ToolbarPanel extends Composite {

    protected final Composite content;
    protected final ToolBar toolBar;

    protected ToolbarPanel(Composite parent, boolean build) {
        super(parent, SWT.NONE);
        setLayout(GridLayoutBuilder.create().columns(2).margins(0, 0).spacing(0, 0).build());
        content = new Composite(this, SWT.NONE);
        content.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        toolBar = new ToolBar(this, SWT.FLAT | SWT.VERTICAL);
        toolBar.setLayoutData(GridDataBuilder.create().align(SWT.CENTER, SWT.TOP).build());
        buildToolbar();
        if (build) build();
    }

    protected abstract void build();

    /**
     * The base panel adds no items of its own; subclasses add theirs before calling this.
     */
    protected void buildToolbar() {
    }
}
