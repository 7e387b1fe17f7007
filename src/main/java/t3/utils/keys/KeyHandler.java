package t3.utils.keys;

import org.eclipse.swt.events.KeyEvent;

/**
 * Handles the keys pressed in a view.
 */
public interface KeyHandler {

    void keyPressed(KeyEvent evt);
}
