package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SuperRefreshListener extends SelectionAdapter {
    final TaskMonitorPanel panel;

    SuperRefreshListener(TaskMonitorPanel panel) {
      this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      // This super call is SelectionAdapter's empty default; only the refresh has effect.
      super.widgetSelected(e);
      panel.refresh();
    }
  }
