/*
 * Passes each key press to the list panel's handleKey, then returns focus to the stage table so
 * keyboard use continues there.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class StageKeyListener extends KeyAdapter {
    final StageListPanel panel;
    
    StageKeyListener(StageListPanel panel) {
        this.panel = panel;
    }
    
    @Override
    public void keyPressed(KeyEvent key) {
        panel.handleKey(key);
        panel.viewer.getTable().setFocus();
    }
}
