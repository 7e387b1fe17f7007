/*
 * Selects the bound stage by its position through getIndex and selectStageAt, unlike
 * StageIndexListener, which goes by stage number; the stage must be non-null.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class StageSelectIndexListener extends SelectionAdapter {
    final StageController controller;
    final StageEntry stage;
    
    StageSelectIndexListener(StageController controller, StageEntry stage) {
        this.controller = controller;
        this.stage = stage;
    }
    
    @Override
    public void widgetSelected(SelectionEvent event) {
        controller.selectStageAt(stage.getIndex());
    }

}
