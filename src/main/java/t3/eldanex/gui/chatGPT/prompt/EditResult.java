package t3.eldanex.gui.chatGPT.prompt;

/**
 * Text after an edit and where the caret goes.
 */
final class EditResult {
    private final String text;
    private final int caretPosition;

    EditResult(String text, int caretPosition) {
        this.text = text;
        this.caretPosition = caretPosition;
    }

    String getText() {
        return text;
    }

    int getCaretPosition() {
        return caretPosition;
    }
}
