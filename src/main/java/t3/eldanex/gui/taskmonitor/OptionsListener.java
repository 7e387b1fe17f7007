/*
 * Delegates each widget selection to the panel's showOptions method, holding nothing but the panel
 * reference it was built with.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OptionsListener extends SelectionAdapter {
    final TaskMonitorPanel panel;

    OptionsListener(TaskMonitorPanel panel) {
      this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      panel.showOptions();
    }
  }
