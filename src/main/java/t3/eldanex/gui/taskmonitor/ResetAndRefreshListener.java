/*
 * On selection, resets the panel, flips its filter state and only then refreshes, so the refreshed
 * view reflects both the reset and the toggled filter.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ResetAndRefreshListener extends SelectionAdapter {
    final TaskMonitorPanel panel;

    ResetAndRefreshListener(TaskMonitorPanel panel) {
      this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      panel.reset();
      panel.toggleFilter();
      panel.refresh();
    }
  }
