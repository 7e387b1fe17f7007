package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * The program's resizable dialogs. Subclasses can put buttons of their own into the button bar
 * before the standard ones.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Shell parentShell) {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    /**
     * Adds no buttons.
     */
    protected void createExtraButtons(Composite parent) {
    }
}
