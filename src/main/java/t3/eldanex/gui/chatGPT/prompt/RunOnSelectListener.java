/*
 * A selection listener that runs the owner's onSend action each time the widget is selected,
 * ignoring the event details.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Runs the prompt composite's send action when selected.
 */
class RunOnSelectListener extends SelectionAdapter {
    final PromptComposite owner;

    RunOnSelectListener(PromptComposite owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.onSend.run();
    }
}
