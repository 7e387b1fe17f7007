package t3.eldanex.gui.chatGPT.response.parse.blocks;

/**
 * Makes the block for a fenced body.
 */
public final class BlockFactory {

    private BlockFactory() {
    }

    public static ChatBlock create(String content, String language) {
        return new CodeBlock(content, language == null ? "" : language);
    }
}
