/*
 * On any selection it resets the command bar first and then updates its buttons, so the buttons
 * are recomputed from the reset state.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CommandBarListener extends SelectionAdapter {
    final CommandBar commandBar;
    
    CommandBarListener(CommandBar commandBar) {
        this.commandBar = commandBar;
    }
    
    @Override
    public void widgetSelected(SelectionEvent e) {
        commandBar.reset();
        commandBar.updateButtons();
    }

}
