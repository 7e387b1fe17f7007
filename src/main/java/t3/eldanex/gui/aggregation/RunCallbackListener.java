/*
 * On selection runs the status panel's refresh action, read at click time rather than at
 * construction, and does nothing while that action is null.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunCallbackListener extends SelectionAdapter {
    
    final RunStatusPanel panel;

    RunCallbackListener(RunStatusPanel panel) {
        this.panel = panel;
    }
    
    @Override
    public void widgetSelected(SelectionEvent evt) {
        if (panel.refreshAction != null) {
            panel.refreshAction.run();
        }
    }
}
