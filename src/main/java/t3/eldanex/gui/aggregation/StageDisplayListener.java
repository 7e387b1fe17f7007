/*
 * On selection reaches the controller through the row's panel and asks it to show output, passing
 * true.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class StageDisplayListener extends SelectionAdapter {

    final StageRowContext row;

    StageDisplayListener(StageRowContext row) {
        this.row = row;
    }
    
    @Override
    public void widgetSelected(SelectionEvent event) {
        row.panel.controller.showOutput(true);
    }

}
