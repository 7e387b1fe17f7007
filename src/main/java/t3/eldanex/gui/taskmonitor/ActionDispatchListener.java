/*
 * Forwards button selections to the singleton action queue: each click enqueues the refresh action
 * given at construction and then asks the queue to process what is pending.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.actions.ActionQueue;
import t3.utils.actions.model.QueuedAction;

class ActionDispatchListener extends SelectionAdapter {
    private QueuedAction refreshAction;

    ActionDispatchListener(QueuedAction refreshAction) {
      this.refreshAction = refreshAction;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      ActionQueue.getInstance().enqueue(refreshAction);
      ActionQueue.getInstance().processQueue();
    }
  }
