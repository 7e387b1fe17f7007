/*
 * Button handler that acts only after the owner confirms: it clears the stages, redraws the view
 * and then notifies listeners; a declined confirmation changes nothing.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClearListener extends SelectionAdapter {
    final SettingsPanel owner;

    ClearListener( SettingsPanel owner ) {
        super();
        this.owner = owner;
    }

    @Override
    public void widgetSelected( SelectionEvent e ) {
        if ( owner.confirmClear() ) {
            owner.clearStages();
            owner.refreshView();
            owner.fireChanged();
        }
    }
}
