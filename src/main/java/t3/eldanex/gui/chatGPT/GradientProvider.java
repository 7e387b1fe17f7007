package t3.eldanex.gui.chatGPT;

import org.eclipse.swt.graphics.Color;

import t3.utils.gui.Colors;

/**
 * Colours of the AI Helper's frame.
 */
public final class GradientProvider {

    public static final Color HEADER_BORDER_COLOR = Colors.rgb(200, 200, 200);

    private GradientProvider() {
    }
}
