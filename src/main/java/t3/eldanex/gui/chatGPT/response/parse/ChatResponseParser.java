package t3.eldanex.gui.chatGPT.response.parse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import t3.eldanex.gui.chatGPT.response.parse.blocks.BlockFactory;
import t3.eldanex.gui.chatGPT.response.parse.blocks.ChartBlockFactory;
import t3.eldanex.gui.chatGPT.response.parse.blocks.ChatBlock;
import t3.eldanex.gui.chatGPT.response.parse.blocks.FencedBlockData;
import t3.eldanex.gui.chatGPT.response.parse.blocks.TextBlock;
import t3.eldanex.gui.chatGPT.response.parse.classifier.ResponseClassifier;
import t3.eldanex.gui.chatGPT.response.parse.text.TextBuffer;
import t3.eldanex.gui.chatGPT.response.parse.text.TextFormatter;

/**
 * Main parser that converts AI chat responses into structured blocks.
 *
 * <p>Delegates block classification to {@link ResponseClassifier},
 * text accumulation to {@link TextBuffer}, formatting to
 * {@link TextFormatter}, and block construction to
 * {@link BlockFactory} / {@link ChartBlockFactory}.</p>
 *
 * <p>Each call to {@link #parse(String)} creates fresh reader and
 * text buffer state.</p>
 */
public final class ChatResponseParser {

    private final ResponseClassifier classifier;
    private final TextFormatter formatter;

    public ChatResponseParser() {
        this.classifier = new ResponseClassifier();
        this.formatter = new TextFormatter();
    }

    /**
     * Parses the given chat response content into a list of structured blocks.
     *
     * @param content the raw response text from the AI model
     * @return an unmodifiable list of parsed blocks in document order
     */
    public List<ChatBlock> parse(String content) {
        // Null or empty input returns an immutable empty list.
        if (null == content || content.isEmpty()) {
            return Collections.emptyList();
        }
        List<ChatBlock> blocks = new ArrayList<>();
        LineReader reader = LineReader.of(content);
        TextBuffer textBuffer = new TextBuffer();

        // The loop ends only if each pass moves the reader forward. The text branch does this with
        // next(), and the block branches rely on the classifier consuming lines.
        while (reader.hasNext()) {
            processLine(reader, textBuffer, blocks);
        }

        // Text after the last block would be lost without this final flush.
        flushText(textBuffer, blocks);
        // Content that is blank or whitespace-only passes both steps and yields an empty list.
        addFallbackText(blocks, content);
        return Collections.unmodifiableList(blocks);
    }

    /**
     * Processes the current line: detects block boundaries or accumulates text.
     *
     * @param reader     the line reader
     * @param textBuffer the buffer for regular text accumulation
     * @param blocks     the output block list
     */
    private void processLine(LineReader reader, TextBuffer textBuffer, List<ChatBlock> blocks) {
        // Block starts are checked before fenced starts, so a line matching both is read as a
        // block.
        if (classifier.isBlockStart(reader)) {
            // Pending text is flushed first so blocks stay in document order.
            flushText(textBuffer, blocks);
            blocks.add(buildBlock(reader));
        } else if (classifier.isFencedStart(reader)) {
            Optional<FencedBlockData> fenced = classifier.parseFenced(reader);
            // When parsing gives nothing, no block is added and buffered text stays pending.
            if (fenced.isPresent()) {
                flushText(textBuffer, blocks);
                blocks.add(BlockFactory.create(fenced.get().getContent(), fenced.get().getLanguage()));
            }
        } else {
            textBuffer.append(reader.next());
        }
    }

    /**
     * Builds the appropriate {@link ChatBlock} from the block data,
     * dispatching chart blocks to {@link ChartBlockFactory}.
     *
     * @param reader the line reader positioned at the block start
     * @return the constructed block
     */
    private ChatBlock buildBlock(LineReader reader) {
        FencedBlockData block = classifier.readBlock(reader);
        // Only the exact lowercase language "chart" goes to the chart factory.
        if ("chart".equals(block.getLanguage())) {
            return ChartBlockFactory.createChart(block.getContent());
        }
        return BlockFactory.create(block.getContent(), block.getLanguage());
    }

    /**
     * Flushes any accumulated text into a text block if non-empty.
     *
     * @param textBuffer the text buffer to flush
     * @param blocks     the output block list
     */
	private void flushText(TextBuffer textBuffer, List<ChatBlock> blocks) {
		// A block is added only when take() returns one.
		textBuffer.take().ifPresent(block -> {
			String text = block.getContent();
			blocks.add(TextBlock.create(text, formatter.format(text)));
		});
	}

    /**
     * If no blocks were found and the content has text, adds a fallback text block.
     *
     * @param blocks  the output block list
     * @param content the original raw content
     */
	private void addFallbackText(List<ChatBlock> blocks, String content) {
		// Used only when no block came out at all. It stores the whole content trimmed at both
		// ends.
		if (blocks.isEmpty() && !content.trim().isEmpty()) {
			String trimmed = content.trim();
			blocks.add(TextBlock.create(trimmed, formatter.format(trimmed)));
		}
	}

}
