package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Starts the panel on any selection; the event is ignored.
 */
class StartListener extends SelectionAdapter {
    final TaskMonitorPanel panel;

    StartListener(TaskMonitorPanel panel) {
      this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      panel.start();
    }
  }
