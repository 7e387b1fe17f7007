/*
 * Key listener that passes every key press to its PromptPanel's handleKeyPress and leaves key
 * releases unhandled.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class PromptKeyListener extends KeyAdapter {
  final PromptPanel owner;

  PromptKeyListener(PromptPanel owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void keyPressed(KeyEvent e) {
    owner.handleKeyPress(e);
  }
}
