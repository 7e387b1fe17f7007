/*
 * Calls the controller's execute only when its canExecute returns true at click time; otherwise
 * the click does nothing.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class StageExecuteListener extends SelectionAdapter {
    final StageRowContext row;
    
    StageExecuteListener(StageRowContext row) {
        this.row = row;
    }
    
    @Override
    public void widgetSelected(SelectionEvent event) {
        if (row.panel.controller.canExecute()) {
            row.panel.controller.execute();
        }
    }

}
