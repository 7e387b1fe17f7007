package t3.eldanex.gui.chatGPT.response.parse.blocks;

/**
 * The body of a fenced block without its fences, and the language named after the opening fence
 * ("" when none).
 */
public final class FencedBlockData {

    private final String content;
    private final String language;

    public FencedBlockData(String content, String language) {
        this.content = content;
        this.language = language;
    }

    public String getContent() {
        return content;
    }

    public String getLanguage() {
        return language;
    }
}
