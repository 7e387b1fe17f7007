package t3.utils.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Tool bars of panel headers: DEFAULT with text to the right of the images, PLAIN without; HELP
 * holds a "?" help item.
 */
public enum ToolBarFactory implements ControlFactory {
    DEFAULT(SWT.FLAT | SWT.RIGHT),
    PLAIN(SWT.FLAT),
    HELP(SWT.FLAT);

    private final int style;

    ToolBarFactory(int style) {
        this.style = style;
    }

    @Override
    public Control create(Composite parent) {
        return new ToolBar(parent, style);
    }
}
