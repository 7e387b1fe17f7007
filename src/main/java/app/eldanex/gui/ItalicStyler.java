/*
 * JFace styler that renders its range in italics, setting both the font style and the registry's
 * italic default font.
 */
package app.eldanex.gui;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.TextStyle;

class ItalicStyler extends StyledString.Styler {

    /**
     * The given text style must be a StyleRange, or the cast fails.
     */
    public void applyStyles(TextStyle textStyle) {
        ((StyleRange) textStyle).fontStyle = SWT.ITALIC;
        textStyle.font = JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
    }
}
