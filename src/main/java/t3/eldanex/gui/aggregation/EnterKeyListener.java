/*
 * On release of the Enter key (SWT.CR), commits the pending input before executing, so the command
 * runs on the text just typed; other keys are ignored.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class EnterKeyListener extends KeyAdapter {
    final CommandBar owner;

    EnterKeyListener( CommandBar owner ) {
        super();
        this.owner = owner;
    }

    @Override
    public void keyReleased( KeyEvent e ) {
        if ( e.keyCode == SWT.CR ) {
            owner.commitInput();
            owner.execute();
        }
    }
}
