package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Stops the panel on any selection; the event is ignored.
 */
class StopListener extends SelectionAdapter {
    final TaskMonitorPanel panel;

    StopListener(TaskMonitorPanel panel) {
      this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      panel.stop();
    }
  }
