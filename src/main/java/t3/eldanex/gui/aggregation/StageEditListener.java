/*
 * Opens the controller's editor for whichever stage the list panel has selected at click time;
 * when the panel reports no selected stage (null), the click is ignored.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class StageEditListener extends SelectionAdapter {
    
    final StageListPanel panel;

    StageEditListener(StageListPanel panel) {
        this.panel = panel;
    }
    
    @Override
    public void widgetSelected(SelectionEvent event) {
        StageEntry stage = panel.getSelectedStage();
        if (stage != null) {
            panel.controller.editStage(stage);
        }
    }

}
