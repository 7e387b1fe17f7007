package t3.utils.tabs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The content of a {@link Tab}, built inside its container.
 */
public abstract class TabPanel extends Composite {

    protected final TabContainer container;

    protected TabPanel(TabContainer container) {
        super(container.getComposite(), SWT.NONE);
        this.container = container;
    }

    /** Closes the tab this panel fills. */
    public void close() {
        container.close();
    }
}
