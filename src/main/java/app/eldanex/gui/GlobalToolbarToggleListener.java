package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows the global toolbar when hidden and hides it when shown.
 */
class GlobalToolbarToggleListener extends SelectionAdapter {

    final ViewMenuManager owner;

    GlobalToolbarToggleListener(ViewMenuManager owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        GlobalToolbar.toggle();
    }
}
