/*
 * Passes the toggle button's current selection state to the owner's onToggle, so the owner acts on
 * the new checked value.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectionForwardListener extends SelectionAdapter {
    final StageEditor owner;

    SelectionForwardListener( StageEditor owner ) {
        super();
        this.owner = owner;
    }

    @Override
    public void widgetSelected( SelectionEvent e ) {
        owner.onToggle( owner.toggleButton.getSelection() );
    }
}
