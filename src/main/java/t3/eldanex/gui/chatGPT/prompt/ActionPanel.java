/*
 * The base of a panel that shows the question input above a row with Submit and Close. Subclasses
 * supply the layout and decide when the panel is complete; updateButtons then enables Submit
 * accordingly and lets the prompt update its own buttons. Submitting goes through a listener on
 * the prompt, and Close runs the callback given.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The question and, under it, the action row: Submit, enabled only while the panel is complete,
 * and Close. Editing the question runs onRefresh.
 */
abstract class ActionPanel extends Composite {

    final PromptPanel prompt;
    private final Button submitButton;

    ActionPanel(Composite parent, Runnable onSubmit, Runnable onClose, Runnable onRefresh) {
        super(parent, SWT.NONE);
        setLayout(createLayout());
        prompt = new PromptPanel(this, onSubmit, onRefresh);
        prompt.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false)
                .hint(SWT.DEFAULT, prompt.computeHeightForLines(new ValueHolder(3))).build());
        Composite row = new Composite(this, SWT.NONE);
        row.setLayout(GridLayoutBuilder.create().columns(2).margins(0, 0).build());
        row.setLayoutData(GridDataBuilder.create().align(SWT.END, SWT.CENTER).build());
        submitButton = new Button(row, SWT.PUSH);
        submitButton.setText("Submit");
        // Submit acts through the prompt, which received onSubmit, rather than calling onSubmit
        // itself.
        submitButton.addSelectionListener(new SubmitSelectionListener(prompt));
        Button closeButton = new Button(row, SWT.PUSH);
        closeButton.setText("Close");
        closeButton.addListener(SWT.Selection, e -> onClose.run());
    }

    public abstract boolean isComplete();

    /**
     * Called from this constructor, before any subclass field has been set, so it must not depend
     * on one.
     */
    protected abstract GridLayout createLayout();

    /**
     * Submit keeps its default enabled state until this is first called; call it after any change
     * that can alter isComplete.
     */
    void updateButtons() {
        submitButton.setEnabled(isComplete());
        prompt.updateButtons();
    }
}
