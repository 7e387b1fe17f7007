/*
 * Keeps one prose block of an answer as two values fixed at creation: the raw text, returned as
 * the block's content, and the formatted form that display code reads.
 */
package t3.eldanex.gui.chatGPT.response.parse.blocks;

import t3.eldanex.gui.chatGPT.response.parse.text.FormattedText;

/**
 * Prose of an answer: the text as written and its display form.
 */
public final class TextBlock implements ChatBlock {

    private final String content;
    private final FormattedText formatted;

    private TextBlock(String content, FormattedText formatted) {
        this.content = content;
        this.formatted = formatted;
    }

    /**
     * This is the only way to build one; the formatted value is stored as given, with no check
     * that it matches the content.
     */
    public static TextBlock create(String content, FormattedText formatted) {
        return new TextBlock(content, formatted);
    }

    @Override
    public String getContent() {
        return content;
    }

    public FormattedText getFormatted() {
        return formatted;
    }
}
