package t3.eldanex.gui.chatGPT.response.parse.blocks;

/**
 * A fenced code block of an answer, e.g. a mongo shell query that can be applied.
 */
public record CodeBlock(String content, String language) implements ChatBlock {

    @Override
    public String getContent() {
        return content;
    }
}
