/*
 * Selection listener that runs its stored action on every selection; PromptComposite uses it for
 * the change-prompt tool item.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunnableSelectionListener extends SelectionAdapter {
  final PromptComposite owner;
  final Runnable action;

  RunnableSelectionListener(PromptComposite owner, Runnable action) {
    super();
    this.owner = owner;
    this.action = action;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    action.run();
  }
}
