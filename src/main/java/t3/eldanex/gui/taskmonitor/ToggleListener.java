/*
 * Delegates each widget selection to the panel's toggleFilter method, holding nothing but the
 * panel reference it was built with.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ToggleListener extends SelectionAdapter {
    final TaskMonitorPanel panel;

    ToggleListener(TaskMonitorPanel panel) {
      this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      panel.toggleFilter();
    }
  }
