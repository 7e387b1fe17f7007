/*
 * Delegates each widget selection to the panel's apply method, holding nothing but the panel it
 * was built with.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ApplyListener extends SelectionAdapter {
    final TaskMonitorPanel panel;

    ApplyListener(TaskMonitorPanel panel) {
      this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      panel.apply();
    }
  }
