/*
 * Lays out a two-column grid: a title label and a right-aligned Copy button, with a read-only
 * wrapping text spanning both columns below. CopyTextSelectionListener is given the panel and the
 * text widget, and setText and getText read and write that same widget.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * A read-only text under a title, with a Copy button that puts the text on the clipboard.
 */
class DetailsPanel extends Composite {

    private final Text text;

    DetailsPanel(Composite parent, String title) {
        super(parent, SWT.NONE);
        setLayout(GridLayoutBuilder.fillDefaults().numColumns(2).create());
        new Label(this, SWT.NONE).setText(title);
        Button copyButton = new Button(this, SWT.PUSH);
        copyButton.setText("Copy");
        copyButton.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.END, SWT.CENTER).grab(true, false).create());
        text = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        // Spans both columns under the title and button, and asks for 80 pixels of height before
        // it grows.
        text.setLayoutData(GridDataBuilder.fillDefaults().span(2, 1).grab(true, true).hint(SWT.DEFAULT, 80).create());
        copyButton.addSelectionListener(new CopyTextSelectionListener(this, text));
    }

    void setText(String details) {
        // Null shows as empty text; the disposed check skips the write, since SWT throws when a
        // disposed widget is changed.
        if (!text.isDisposed()) text.setText(details == null ? "" : details);
    }

    String getText() {
        return text.getText();
    }
}
