package app.eldanex.gui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;

/**
 * Closes the pop-up when the pointer has left it. Moving onto one of its own labels also leaves the
 * shell, so the pop-up stays while the pointer is still inside.
 */
class TooltipMouseTrackListener extends MouseTrackAdapter {

    final PopupTooltip owner;

    TooltipMouseTrackListener(PopupTooltip owner) {
        this.owner = owner;
    }

    @Override
    public void mouseExit(MouseEvent e) {
        if (!owner.isCursorInside()) owner.dispose();
    }
}
