/*
 * On selection asks the stage controller to show output, always with true as the argument; the
 * event itself is not inspected.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ControllerDisplayListener extends SelectionAdapter {
    final StageController controller;

    ControllerDisplayListener(StageController controller) {
        this.controller = controller;
    }
    
    @Override
    public void widgetSelected(SelectionEvent event) {
        controller.showOutput(true);
    }
}
