/*
 * When the filter field loses focus, cancels any edit in progress first and then applies the
 * field's current text as the panel's filter.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class CommitOnFocusLost extends FocusAdapter {
    final TaskMonitorPanel panel;

    CommitOnFocusLost(TaskMonitorPanel panel) {
      this.panel = panel;
    }

    @Override
    public void focusLost(FocusEvent e) {
      panel.cancelEdit();
      panel.setFilter(panel.filterField.getText());
    }
  }
