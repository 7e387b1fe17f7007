/*
 * Each selection asks the owning ParentView's actions object to delete, passing Binding.TARGET to
 * deleteTarget; the event is ignored.
 */
package app.diff.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.binding.Binding;

class TargetDeleteListener extends SelectionAdapter {

    final ParentView owner;

    TargetDeleteListener(final ParentView owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.actions.deleteTarget(Binding.TARGET);
    }

}
