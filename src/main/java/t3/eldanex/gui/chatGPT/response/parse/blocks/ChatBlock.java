package t3.eldanex.gui.chatGPT.response.parse.blocks;

/**
 * One part of an AI answer: text, a code block or a chart.
 */
public interface ChatBlock {

    /**
     * The part's source text as the answer gave it.
     */
    String getContent();
}
