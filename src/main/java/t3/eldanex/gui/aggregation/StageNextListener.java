/*
 * Moves the selection to the stage numbered one after the bound stage, for example from stage 3 to
 * 4, passing true to selectStage; a null stage makes the click a no-op.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class StageNextListener extends SelectionAdapter {
    final StageEntry stage;
    final StageRowContext row;
    
    StageNextListener(StageRowContext row, StageEntry stage) {
        this.row = row;
        this.stage = stage;
    }
    
    @Override
    public void widgetSelected(SelectionEvent event) {
        if (stage != null) {
            row.panel.controller.selectStage(stage.getStageNum() + 1, true);
        }
    }

}
