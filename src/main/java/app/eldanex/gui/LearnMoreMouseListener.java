package app.eldanex.gui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.program.Program;
import org.pmw.tinylog.Logger;

/**
 * Opens the address the pop-up's owner gave in the system browser, then closes the pop-up.
 */
class LearnMoreMouseListener extends MouseAdapter {

    final PopupTooltip owner;

    LearnMoreMouseListener(PopupTooltip owner) {
        this.owner = owner;
    }

    @Override
    public void mouseDown(MouseEvent e) {
        if (owner.learnMoreUrl != null && !Program.launch(owner.learnMoreUrl)) {
            Logger.warn("No program opens {}", owner.learnMoreUrl);
        }
        owner.dispose();
    }
}
