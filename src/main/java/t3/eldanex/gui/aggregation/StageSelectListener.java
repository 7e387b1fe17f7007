/*
 * Uses the same index-based selection as StageSelectIndexListener but reaches the controller
 * through the row's panel, and a null stage makes the click a no-op.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class StageSelectListener extends SelectionAdapter {
    
    final StageEntry stage;
    final StageRowContext row;

    StageSelectListener(StageRowContext row, StageEntry stage) {
        this.row = row;
        this.stage = stage;
    }
    
    @Override
    public void widgetSelected(SelectionEvent event) {
        if (stage != null) {
            row.panel.controller.selectStageAt(stage.getIndex());
        }
    }

}
