package t3.eldanex.gui.aggregation;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.TextStyle;

/**
 * Shows a stage's name in bold after its operator. The font belongs to the registry.
 */
class TitleStyler extends StyledString.Styler {
    final StageLabelProvider provider;

    TitleStyler(StageLabelProvider provider) {
        this.provider = provider;
    }

    @Override
    public void applyStyles(TextStyle textStyle) {
        textStyle.font = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
    }
}
