package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;

/**
 * Brings the View menu up to date each time it opens, and frees its document shortcuts when it
 * closes.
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

    @Override
    public void menuHidden(MenuEvent event) {
        owner.enableDocumentShortcuts();
    }
}
