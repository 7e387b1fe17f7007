/*
 * On selection, calls addElement on the owning ActionHost, passing the TARGET binding; the event
 * itself is not read.
 */
package app.diff.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.binding.Binding;

class QueryTargetSelectionListener extends SelectionAdapter {

    final ActionHost owner;

    QueryTargetSelectionListener(final ActionHost owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.addElement(Binding.TARGET);
    }

}
