package t3.eldanex.gui.tabs;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

/**
 * The text editor of a script tab.
 */
public class ScriptEditor {

    private final StyledText text;

    ScriptEditor(Composite parent) {
        text = new StyledText(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        text.setFont(JFaceResources.getTextFont());
    }

    /**
     * Puts the text at the caret, replacing any selection, and moves the caret after it.
     */
    public void insertText(String value) {
        text.insert(value);
        text.setCaretOffset(text.getCaretOffset() + value.length());
        text.setFocus();
    }

    public String getText() {
        return text.getText();
    }
}
