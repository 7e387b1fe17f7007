package app.eldanex.gui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * A click anywhere on the pop-up closes it and hands the focus back to the window it belongs to.
 */
class TooltipShellMouseListener extends MouseAdapter {

    final PopupTooltip owner;
    final Shell parent;

    TooltipShellMouseListener(PopupTooltip owner, Shell parent) {
        this.owner = owner;
        this.parent = parent;
    }

    @Override
    public void mouseDown(MouseEvent e) {
        owner.dispose();
        if (!parent.isDisposed()) parent.setFocus();
    }
}
