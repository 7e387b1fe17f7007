/*
 * Copies the current text of the held Text field to the clipboard each time the widget this
 * listener is attached to is selected.
 */
package t3.eldanex.gui.chatGPT.prompt;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class CopyTextSelectionListener extends SelectionAdapter {
    final DetailsPanel owner;
    final Text textField;

    @Override
    public void widgetSelected(SelectionEvent e) {
        t3.utils.ClipboardUtil.copyToClipboard(this.textField.getText());
    }
}
