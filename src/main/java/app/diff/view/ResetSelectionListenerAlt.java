/*
 * Behaves the same as ResetSelectionListener: each selection calls reset on the owning
 * ParentView's actions object, ignoring the event.
 */
package app.diff.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ResetSelectionListenerAlt extends SelectionAdapter {

    final ParentView owner;

    ResetSelectionListenerAlt(final ParentView owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.actions.reset();
    }

}
