/*
 * Removes the bound stage only when it is non-null and the controller's canRemove returns true at
 * click time; otherwise the click has no effect.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class StageRemoveListener extends SelectionAdapter {
    final StageEntry stage;
    final StageRowContext row;
    
    StageRemoveListener(StageRowContext row, StageEntry stage) {
        this.row = row;
        this.stage = stage;
    }
    
    @Override
    public void widgetSelected(SelectionEvent event) {
        if (stage != null && row.panel.controller.canRemove()) {
            row.panel.controller.removeStage(stage);
        }
    }

}
