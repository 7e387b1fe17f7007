/*
 * Delegates each widget selection to the panel's pause method, holding nothing but the panel it
 * was built with.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PauseListener extends SelectionAdapter {
    final TaskMonitorPanel panel;

    PauseListener(TaskMonitorPanel panel) {
      this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      panel.pause();
    }
  }
