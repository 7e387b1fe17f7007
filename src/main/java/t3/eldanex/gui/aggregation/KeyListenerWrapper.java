/*
 * Adapts an SWT KeyListener to the KeyHandler interface: each keyPressed event goes unchanged to
 * the wrapped listener. The owning panel is kept alongside it.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

import t3.utils.keys.KeyHandler;

class KeyListenerWrapper implements KeyHandler {
    final KeyListener listener;
    final StagePanelBase panel;

    KeyListenerWrapper(StagePanelBase panel, KeyListener listener) {
        this.panel = panel;
        this.listener = listener;
    }

    @Override
    public void keyPressed(KeyEvent evt) {
        listener.keyPressed(evt);
    }
}
