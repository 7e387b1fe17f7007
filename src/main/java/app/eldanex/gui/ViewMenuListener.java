package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;

/**
 * Brings the View menu up to date each time it opens.
 */
class ViewMenuListener extends MenuAdapter {

    final ViewMenuManager owner;

    ViewMenuListener(ViewMenuManager owner) {
        this.owner = owner;
    }

    @Override
    public void menuShown(MenuEvent event) {
        owner.updateMenuState();
    }
}
