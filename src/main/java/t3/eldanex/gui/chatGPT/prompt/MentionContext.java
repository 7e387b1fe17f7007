package t3.eldanex.gui.chatGPT.prompt;

/**
 * The prompt text and caret an "@" mention is looked for in.
 */
final class MentionContext {
    final String text;
    final int caretOffset;

    MentionContext(String text, int caretOffset) {
        this.text = text;
        this.caretOffset = caretOffset;
    }

    boolean isValid() {
        return text != null && caretOffset >= 0 && caretOffset <= text.length();
    }
}
