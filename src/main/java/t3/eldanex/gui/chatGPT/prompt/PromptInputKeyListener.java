package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Hands the prompt input's key presses to its composite (Enter sends, Ctrl+Enter breaks the line).
 */
class PromptInputKeyListener extends KeyAdapter {
    final PromptComposite owner;

    PromptInputKeyListener(PromptComposite owner) {
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        owner.handleKeyPress(e);
    }
}
