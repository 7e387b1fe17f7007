package app.eldanex.gui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * A click on the pop-up's text closes it.
 */
class TooltipTextMouseListener extends MouseAdapter {

    final PopupTooltip owner;

    TooltipTextMouseListener(PopupTooltip owner) {
        this.owner = owner;
    }

    @Override
    public void mouseDown(MouseEvent e) {
        owner.dispose();
    }
}
