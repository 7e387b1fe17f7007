/*
 * Bound to one stage at construction; each selection passes that same stage to the controller's
 * deleteStage.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class StageDeleteListener extends SelectionAdapter {
    final StageController controller;
    final StageEntry stage;

    StageDeleteListener(StageController controller, StageEntry stage) {
        this.controller = controller;
        this.stage = stage;
    }
    
    @Override
    public void widgetSelected(SelectionEvent event) {
        controller.deleteStage(stage);
    }

}
