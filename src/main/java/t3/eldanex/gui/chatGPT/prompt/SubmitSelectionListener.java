/*
 * Selection listener that runs the owning PromptPanel's onSend callback on each selection, reading
 * the field at event time.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SubmitSelectionListener extends SelectionAdapter {
  final PromptPanel owner;

  SubmitSelectionListener(PromptPanel owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    owner.onSend.run();
  }
}
