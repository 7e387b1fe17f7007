/*
 * Any selection on the attached widget calls the owner's setAllEnabled with true; this listener
 * never disables.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EnableListener extends SelectionAdapter {
    final SettingsPanel owner;

    EnableListener( SettingsPanel owner ) {
        super();
        this.owner = owner;
    }

    @Override
    public void widgetSelected( SelectionEvent e ) {
        owner.setAllEnabled( true );
    }
}
