package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.eldanex.gui.chatGPT.ChatPrompts;

/**
 * The question editor of the per-tab AI Helper view. Enter sends; its action panel's Submit
 * button sends on click, so the editor's own toolbar row is not shown.
 */
class PromptPanel extends PromptComposite {

    PromptPanel(Composite parent, Runnable onSend, Runnable onChange) {
        super(parent, onSend, onChange, () -> {}, "");
        Control toolbarRow = getChildren()[1];
        toolbarRow.setVisible(false);
        ((GridData) toolbarRow.getLayoutData()).exclude = true;
    }

    /**
     * While a provider is configured; the controller disables the prompt while an answer is awaited.
     */
    @Override
    public boolean canSend() {
        return ChatPrompts.isAvailable();
    }
}
