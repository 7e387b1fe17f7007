/*
 * Delegates each widget selection to the panel's clear method, holding nothing but the panel it
 * was built with.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClearListener extends SelectionAdapter {
    final TaskMonitorPanel panel;

    ClearListener(TaskMonitorPanel panel) {
      this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      panel.clear();
    }
  }
