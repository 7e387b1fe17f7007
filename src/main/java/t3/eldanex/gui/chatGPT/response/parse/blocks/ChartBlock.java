package t3.eldanex.gui.chatGPT.response.parse.blocks;

import java.util.List;

/**
 * A bar chart an answer asks to show: a title and one value per label.
 */
public record ChartBlock(String content, String title, List<String> labels, List<Double> values) implements ChatBlock {

    @Override
    public String getContent() {
        return content;
    }
}
