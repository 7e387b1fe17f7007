package t3.eldanex.gui.chatGPT.response.parse.text;

import java.util.List;

import org.eclipse.swt.custom.StyleRange;

/**
 * Answer prose ready to show: the text without its markdown marks, and the styles of its bold and
 * code runs.
 */
public record FormattedText(String text, List<StyleRange> styles) {
}
