/*
 * Forwards every selection of the widget it is attached to into the stage controller's
 * performAction, passing no event details along.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ControllerActionListener extends SelectionAdapter {
    final StageController controller;

    ControllerActionListener(StageController controller) {
        this.controller = controller;
    }
    
    @Override
    public void widgetSelected(SelectionEvent event) {
        controller.performAction();
    }

}
