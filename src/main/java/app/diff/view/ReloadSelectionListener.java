/*
 * On selection, refreshes the owning TreeView first and then selects its defaultItem at index 0 of
 * the refreshed content.
 */
package app.diff.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ReloadSelectionListener extends SelectionAdapter {

    final TreeView owner;

    ReloadSelectionListener(final TreeView owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.refresh();
        owner.selectItem(0, owner.defaultItem);
    }

}
