/*
 * Selection handler tied to one menu entry. Selecting it asks the owner's app window to open the
 * item by that entry's id, which is read at click time.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OpenItemListener extends SelectionAdapter {

    final ToolbarManager owner;
    final MenuEntry target;

    OpenItemListener(ToolbarManager owner, MenuEntry entry) {
        this.owner = owner;
        this.target = entry;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        this.owner.appWindow.openItem( target.id );
    }
}
