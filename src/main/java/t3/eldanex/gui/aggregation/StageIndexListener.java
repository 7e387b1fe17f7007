/*
 * Selects the bound stage by its stageNum field rather than its list index, passing true as the
 * second argument to selectStage.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class StageIndexListener extends SelectionAdapter {
    final StageController controller;
    final StageEntry stage;

    StageIndexListener(StageController controller, StageEntry stage) {
        this.controller = controller;
        this.stage = stage;
    }
    
    @Override
    public void widgetSelected(SelectionEvent event) {
        controller.selectStage(stage.stageNum, true);
    }

}
