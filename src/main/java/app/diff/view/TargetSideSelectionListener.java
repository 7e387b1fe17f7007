/*
 * Each selection tells the owning TreeView to select the TARGET side through selectSide; the event
 * is not examined.
 */
package app.diff.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.binding.Binding;

class TargetSideSelectionListener extends SelectionAdapter {

    final TreeView owner;

    TargetSideSelectionListener(final TreeView owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.selectSide(Binding.TARGET);
    }

}
