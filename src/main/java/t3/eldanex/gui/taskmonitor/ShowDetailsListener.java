package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Any selection opens the details view; the event itself is ignored.
 */
class ShowDetailsListener extends SelectionAdapter {
    final TaskMonitorPanel panel;

    ShowDetailsListener(TaskMonitorPanel panel) {
      this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      panel.showDetails();
    }
  }
