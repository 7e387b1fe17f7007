package t3.eldanex.gui.chatGPT.prompt;

/**
 * Pure text-editing math used by the prompt component's selection-based edits.
 *
 * <p>All methods operate on plain strings and offsets.</p>
 *
 * <p><b>Whitespace cleanup:</b>
 * {@link #deleteRange} collapses redundant whitespace after removal: if whitespace
 * ends up on both sides of the cut, the one after the cut is removed.</p>
 */
final class TextEditHelper {

    private TextEditHelper() {}

    /**
     * Deletes the half-open range {@code [start, end)} from {@code text}.
     *
     * <p>Any double whitespace (two adjacent whitespace characters) created at the cut
     * by the deletion is collapsed to one.</p>
     *
     * @param text  the input text to edit.
     * @param range the selection range to remove.
     * @return a new {@link EditResult} reflecting the edit and caret position.
     */
    static EditResult deleteRange(String text, SelectionRange range) {
        // Null text counts as empty. A null range leaves the text unchanged with the caret at 0.
        if (text == null) {
            text = "";
        }
        if (range == null) {
            return new EditResult(
                text, 0);
        }

        // Start is clamped to [0, length] and end to [start, length], so bad offsets never throw.
        // For example, "hello" with 3..1 deletes nothing and leaves the caret at 3.
        var s = Math.max(0, Math.min(range.getStart(), text.length()));
        var e = Math.max(s, Math.min(range.getEnd(), text.length()));

        // Splice
        var result = text.substring(0, s) + text.substring(e);
        var caret = s;

        // Collapse the double whitespace that emerges when the removed
        // range was surrounded by whitespace on both sides. The one after the cut goes, so the
        // caret stays at the cut.
        if (isDoubleSpaceAt(result, s)) {
            result = result.substring(0, s) + result.substring(s + 1);
        }

        return new EditResult(
            result, Math.max(0, Math.min(caret, result.length())));
    }

    /**
     * Tests only the pair straddling i. It is false at either end of the string.
     */
    private static boolean isDoubleSpaceAt(String s, int i) {
        if (i <= 0 || i >= s.length()) {
            return false;
        }
        return Character.isWhitespace(s.charAt(i - 1)) && Character.isWhitespace(s.charAt(i));
    }

}
