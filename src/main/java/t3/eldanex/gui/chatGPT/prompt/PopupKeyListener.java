package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Typing while the mention list has focus edits the prompt text instead.
 */
class PopupKeyListener extends KeyAdapter {
    final TabQueryPopup popup;

    PopupKeyListener(TabQueryPopup popup) {
        this.popup = popup;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (popup.handleTextKey(e)) e.doit = false;
    }
}
