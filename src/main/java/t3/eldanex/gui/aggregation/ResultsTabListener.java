/*
 * Switches to the results tab by setting the controller's current tab to RESULTS_TAB before
 * refreshing the view and syncing state, so both calls see the new tab.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.TabId;

class ResultsTabListener extends SelectionAdapter {
    final StageController controller;
    
    ResultsTabListener(StageController controller) {
        this.controller = controller;
    }
    
    @Override
    public void widgetSelected(SelectionEvent event) {
        controller.tab = TabId.RESULTS_TAB;
        controller.refreshView();
        controller.syncState();
    }
}
