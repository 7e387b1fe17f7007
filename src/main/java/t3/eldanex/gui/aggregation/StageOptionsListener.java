/*
 * Opens options through the controller's options handler. The bound stage is only checked for null
 * and is not passed on.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class StageOptionsListener extends SelectionAdapter {
    final StageEntry stage;
    final StageRowContext row;
    
    StageOptionsListener(StageRowContext row, StageEntry stage) {
        this.row = row;
        this.stage = stage;
    }
    
    @Override
    public void widgetSelected(SelectionEvent event) {
        if (stage != null) {
            row.panel.controller.getOptionsHandler().openOptions();
        }
    }

}
