/*
 * Moves to the stage after the selected one: stage numbers start at one, so with stage 2 selected
 * it asks the controller for stage 3, passing true; nothing happens without a selection.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class NextStageListener extends SelectionAdapter {
    final StageListPanel owner;

    NextStageListener( StageListPanel owner ) {
        super();
        this.owner = owner;
    }

    @Override
    public void widgetSelected( SelectionEvent e ) {
        StageEntry selected = owner.getSelectedStage();
        if ( selected != null ) {
            owner.controller.selectStage( selected.getStageNum() + 1, true );
        }
    }

}
