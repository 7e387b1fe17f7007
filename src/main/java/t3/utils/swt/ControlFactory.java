package t3.utils.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Creates a control of one kind in a parent. INSTANCE creates the flat tool bar that panel
 * headers use.
 */
public interface ControlFactory {

    ControlFactory INSTANCE = parent -> new ToolBar(parent, SWT.FLAT | SWT.RIGHT);

    Control create(Composite parent);
}
