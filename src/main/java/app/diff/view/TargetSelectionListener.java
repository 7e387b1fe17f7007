/*
 * On selection, calls fillCopyDocument, rather than fillCopyField, on the owning ParentView's
 * actions with the TARGET binding.
 */
package app.diff.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.binding.Binding;

class TargetSelectionListener extends SelectionAdapter {

    final ParentView owner;

    TargetSelectionListener(final ParentView owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.actions.fillCopyDocument(Binding.TARGET);
    }

}
