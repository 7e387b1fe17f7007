/*
 * Forwards every key press to the owning CompareView's handleKey, passing that view's pane field
 * as the pane to act on.
 */
package app.diff.view;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class CompareKeyListener extends KeyAdapter {

    final CompareView owner;

    CompareKeyListener(final CompareView owner) {
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        owner.handleKey(e, owner.pane);
    }

}
