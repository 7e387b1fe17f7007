/*
 * Delegates each widget selection to the panel's close method, holding nothing but the panel it
 * was built with.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CloseListener extends SelectionAdapter {
    final TaskMonitorPanel panel;

    CloseListener(TaskMonitorPanel panel) {
      this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      panel.close();
    }
  }
