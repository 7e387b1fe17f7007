package t3.utils.gui;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A text input that shows a grey hint while it is empty.
 */
public class PlaceholderText extends Composite {

    private final Text text;
    private CompletionProvider completionProvider;
    private int notifiedCaret = -1;

    public PlaceholderText(Composite parent, String placeholder, int style) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        text = new Text(this, style);
        text.setMessage(placeholder);
        text.addModifyListener(e -> notifyCompletion());
        // Only a key that moved the caret: a key the mention popup took (arrows, Escape) did not.
        text.addListener(SWT.KeyUp, e -> {
            if (text.getCaretPosition() != notifiedCaret) notifyCompletion();
        });
        text.addListener(SWT.MouseUp, e -> notifyCompletion());
    }

    private void notifyCompletion() {
        notifiedCaret = text.getCaretPosition();
        if (completionProvider != null) completionProvider.update();
    }

    public void setPlaceholder(String placeholder) {
        text.setMessage(placeholder);
    }

    /**
     * Shows the hint again if the input is empty.
     */
    public void refreshPlaceholder() {
        if (text.getCharCount() == 0) text.redraw();
    }

    /**
     * Empty while the hint shows, that is while nothing is typed.
     */
    public Optional<String> getTextValue() {
        String value = text.getText();
        return value.isEmpty() ? Optional.empty() : Optional.of(value);
    }

    public void setText(String value) {
        text.setText(value == null ? "" : value);
    }

    public Text getTextWidget() {
        return text;
    }

    public void addModifyAction(Runnable action) {
        text.addModifyListener(e -> action.run());
    }

    @Override
    public void addKeyListener(KeyListener listener) {
        text.addKeyListener(listener);
    }

    public void setCompletionProvider(CompletionProvider completionProvider) {
        this.completionProvider = completionProvider;
    }

    @Override
    public boolean setFocus() {
        return text.setFocus();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        text.setEnabled(enabled);
    }
}
