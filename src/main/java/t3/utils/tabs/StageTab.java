package t3.utils.tabs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The content of a {@link StageTabBase} kind, built inside its context.
 */
public abstract class StageTab extends Composite {

    protected final StageTabContext context;

    protected StageTab(StageTabContext context) {
        super(context.getComposite(), SWT.NONE);
        this.context = context;
    }
}
