/*
 * Fixed RGB colours for the AI Helper's text: a near-white background, a dark grey text colour and
 * a light background for code.
 */
package t3.eldanex.gui.chatGPT;

import org.eclipse.swt.graphics.Color;

import t3.utils.gui.Colors;

/**
 * Colours of the AI Helper's texts.
 */
public final class ChatPalette {

    public static final Color TEXT_BACKGROUND = Colors.rgb(250, 250, 250);
    public static final Color TEXT_FOREGROUND = Colors.rgb(33, 33, 33);
    public static final Color CODE_BACKGROUND = Colors.rgb(240, 242, 245);

    /**
     * Private, so the class holds constants only.
     */
    private ChatPalette() {
    }
}
