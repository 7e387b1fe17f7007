package t3.eldanex.gui.chatGPT.response.parse.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import t3.eldanex.gui.chatGPT.response.parse.blocks.TextBlock;

/**
 * Collects the prose lines between blocks.
 */
public class TextBuffer {

    private final List<String> lines = new ArrayList<>();

    public void append(String line) {
        lines.add(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
    }

    /**
     * The collected lines as one text without leading and trailing blank lines, and an empty
     * buffer; empty when nothing but blank lines was collected.
     */
    public Optional<TextBlock> take() {
        String text = String.join("\n", lines).strip();
        lines.clear();
        if (text.isEmpty()) return Optional.empty();
        return Optional.of(TextBlock.create(text, new FormattedText(text, List.of())));
    }
}
