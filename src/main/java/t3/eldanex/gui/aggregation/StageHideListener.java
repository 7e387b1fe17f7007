/*
 * Bound to one stage at construction; every selection passes that stage to the controller's
 * hideStage, whatever the widget's state.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class StageHideListener extends SelectionAdapter {
    final StageController controller;
    final StageEntry stage;
    
    StageHideListener(StageController controller, StageEntry stage) {
        this.controller = controller;
        this.stage = stage;
    }
    
    @Override
    public void widgetSelected(SelectionEvent event) {
        controller.hideStage(stage);
    }

}
