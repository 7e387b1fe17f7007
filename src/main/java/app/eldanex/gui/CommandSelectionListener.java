/*
 * Selection handler that forwards every widget selection to the owning ToolbarManager's
 * handleCommandSelection, ignoring the event details.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CommandSelectionListener extends SelectionAdapter {

    final ToolbarManager owner;

    CommandSelectionListener(ToolbarManager owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        this.owner.handleCommandSelection();
    }
}
