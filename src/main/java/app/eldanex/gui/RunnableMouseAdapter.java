/*
 * Mouse adapter that runs the given action on mouse down, so it fires on press rather than
 * release; other mouse events do nothing.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class RunnableMouseAdapter extends MouseAdapter {

    final Runnable action;
    final ClickablePanel owner;

    RunnableMouseAdapter(ClickablePanel owner, Runnable action ) {
        super();
        this.owner = owner;
        this.action = action;
    }
    public void mouseDown(MouseEvent e) {
        action.run();
    }
}
