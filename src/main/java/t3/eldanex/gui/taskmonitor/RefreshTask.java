/*
 * Runs on a timer thread and posts the panel refresh to the SWT UI thread, where widget access is
 * allowed.
 */
package t3.eldanex.gui.taskmonitor;

import java.util.TimerTask;

import org.eclipse.swt.widgets.Display;

class RefreshTask extends TimerTask {
    final TaskMonitorPanel panel;

    RefreshTask(TaskMonitorPanel panel) {
      this.panel = panel;
    }

    @Override
    public void run() {
      Display.getDefault().asyncExec(() -> panel.refresh());
    }
  }
