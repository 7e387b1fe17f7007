/*
 * Opens the edit dialog on the owner's shell; only when the dialog closes with OK does it mark the
 * owner modified, select the first entry (index 0) and fire the change notification.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ConfigureListener extends SelectionAdapter {
    final SettingsPanel owner;

    ConfigureListener( SettingsPanel owner ) {
        super();
        this.owner = owner;
    }

    @Override
    public void widgetSelected( SelectionEvent e ) {
        EditDialog dlg = new EditDialog( owner.getShell(), owner );
        if ( dlg.open() == Window.OK ) {
            owner.setModified( true );
            owner.select( 0 );
            owner.fireChanged();
        }
    }
}
