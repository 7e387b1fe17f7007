/*
 * On selection, asks the owning ParentView's actions object to fill-copy fields with the TARGET
 * binding; the event itself is ignored.
 */
package app.diff.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.binding.Binding;

class FillFieldCopyListener extends SelectionAdapter {

    final ParentView owner;

    FillFieldCopyListener(final ParentView owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.actions.fillCopyField(Binding.TARGET);
    }

}
