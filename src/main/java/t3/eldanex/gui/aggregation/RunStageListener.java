/*
 * Runs the selected stage through the controller, but only when a stage is selected and the
 * controller reports it can run; otherwise the click is ignored.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunStageListener extends SelectionAdapter {
    final StageListPanel owner;

    RunStageListener( StageListPanel owner ) {
        super();
        this.owner = owner;
    }

    @Override
    public void widgetSelected( SelectionEvent e ) {
        StageEntry entry = owner.getSelectedStage();
        if ( entry != null ) {
            if ( !owner.controller.canRun() ) {
                return;
            }
            owner.controller.runStage( entry );
        }
    }

}
