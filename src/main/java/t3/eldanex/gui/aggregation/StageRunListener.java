/*
 * Every selection calls the controller's runStage through the row's panel; no stage or event
 * detail is passed.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class StageRunListener extends SelectionAdapter {
    final StageRowContext row;
    
    StageRunListener(StageRowContext row) {
        this.row = row;
    }
    
    @Override
    public void widgetSelected(SelectionEvent event) {
        row.panel.controller.runStage();
    }

}
