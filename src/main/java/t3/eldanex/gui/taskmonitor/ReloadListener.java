/*
 * On selection, resets the panel before refreshing it, so the refresh starts from the reset state;
 * the inherited adapter call adds no behaviour.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ReloadListener extends SelectionAdapter {
    final TaskMonitorPanel panel;

    ReloadListener(TaskMonitorPanel panel) {
      this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      super.widgetSelected(e);
      panel.reset();
      panel.refresh();
    }
  }
