package app.eldanex.gui;

import org.eclipse.swt.widgets.Composite;

/**
 * A panel that runs an action when pressed.
 */
class ClickablePanel extends Composite {

    ClickablePanel(Composite parent, int style, Runnable action) {
        super(parent, style);
        addMouseListener(new RunnableMouseAdapter(this, action));
    }
}
