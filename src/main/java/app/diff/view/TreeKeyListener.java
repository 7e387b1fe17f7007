/*
 * Hands every key press to the owning TreeView's handleKey along with its activePane, where
 * CompareKeyListener passes pane instead.
 */
package app.diff.view;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class TreeKeyListener extends KeyAdapter {

    final TreeView owner;

    TreeKeyListener(final TreeView owner) {
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        owner.handleKey(e, owner.activePane);
    }

}
