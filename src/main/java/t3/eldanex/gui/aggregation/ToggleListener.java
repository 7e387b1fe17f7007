package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The arrow in an output panel's header: collapses the panel, or expands it again.
 */
class ToggleListener extends SelectionAdapter {
    final StageOutputPanel panel;

    ToggleListener(StageOutputPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        panel.controller.togglePanel(panel);
    }
}
