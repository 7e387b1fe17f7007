package t3.eldanex.gui.chatGPT.response.parse.classifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import t3.eldanex.gui.chatGPT.response.parse.LineReader;
import t3.eldanex.gui.chatGPT.response.parse.blocks.FencedBlockData;

/**
 * Tells where the blocks of an answer start. A fence is a line starting with ``` or ~~~, with
 * an optional language after it; the block runs to the next line holding the same fence alone,
 * or to the end of the answer. Fences whose language is "chart" open a special block. Reading a
 * block always consumes its opening line, so the parser moves on even for an empty block.
 */
public class ResponseClassifier {

    private static final String CHART = "chart";

    public boolean isBlockStart(LineReader reader) {
        return isFencedStart(reader) && CHART.equals(language(reader.peekTrimmed()));
    }

    public boolean isFencedStart(LineReader reader) {
        String line = reader.peekTrimmed();
        return line.startsWith("```") || line.startsWith("~~~");
    }

    /**
     * Empty for a block with a blank body.
     */
    public Optional<FencedBlockData> parseFenced(LineReader reader) {
        FencedBlockData block = readBlock(reader);
        return block.getContent().isBlank() ? Optional.empty() : Optional.of(block);
    }

    public FencedBlockData readBlock(LineReader reader) {
        String opening = reader.next().trim();
        String fence = opening.substring(0, 3);
        List<String> body = new ArrayList<>();
        while (reader.hasNext()) {
            String line = reader.next();
            if (line.trim().equals(fence)) break;
            body.add(stripCarriageReturn(line));
        }
        return new FencedBlockData(String.join("\n", body), language(opening));
    }

    private static String language(String openingLine) {
        return openingLine.substring(3).trim();
    }

    private static String stripCarriageReturn(String line) {
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }
}
