/*
 * Adapts an SWT selection to a SelectionTarget: each widget selection calls the handler's
 * onSelected, and the event is dropped.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DelegatingSelectionListener extends SelectionAdapter {

    final SelectionTarget handler;

    DelegatingSelectionListener(SelectionTarget handler) {
        this.handler = handler;
    }
    @Override
    public void widgetSelected(SelectionEvent event) {
        handler.onSelected();
    }
}
