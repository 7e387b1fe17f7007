/*
 * Selection handler that forwards every widget selection to the owning ToolbarManager's
 * handleToolbarSelection, ignoring the event details.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ToolbarSelectionListener extends SelectionAdapter {

    final ToolbarManager owner;

    ToolbarSelectionListener(ToolbarManager owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        this.owner.handleToolbarSelection();
    }
}
