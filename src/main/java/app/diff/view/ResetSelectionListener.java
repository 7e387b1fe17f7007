/*
 * Calls reset on the owning ParentView's actions object whenever the widget is selected; the event
 * itself is not read.
 */
package app.diff.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ResetSelectionListener extends SelectionAdapter {

    final ParentView owner;

    ResetSelectionListener(final ParentView owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.actions.reset();
    }

}
