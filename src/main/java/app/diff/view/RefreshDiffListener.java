/*
 * Triggers the owning ActionHost's refreshDiff each time the widget is selected, ignoring the
 * event details.
 */
package app.diff.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshDiffListener extends SelectionAdapter {

    final ActionHost owner;

    RefreshDiffListener(final ActionHost owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.refreshDiff();
    }

}
