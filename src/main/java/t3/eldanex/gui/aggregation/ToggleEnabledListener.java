/*
 * Flips the bound stage's enabled flag through the controller reached via the row context's panel,
 * not on the stage directly; with a null stage the click does nothing.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ToggleEnabledListener extends SelectionAdapter {
    final StageRowContext owner;
    final StageEntry      stage;

    ToggleEnabledListener( StageRowContext owner,
                           StageEntry stage ) {
        super();
        this.owner = owner;
        this.stage = stage;
    }

    @Override
    public void widgetSelected( SelectionEvent e ) {
        if ( stage != null ) {
            owner.panel.controller.setStageEnabled( stage, !
                    stage.isEnabled() );
        }
    }

}
