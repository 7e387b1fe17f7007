/*
 * Labels each stage row as "Stage N: " followed by the operator. When a name is set, it appends "
 * - " and the name in a title style. Disabled stages are greyed out.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

import t3.utils.gui.Colors;

class StageLabelProvider extends StyledColumnLabelProvider {
    final StageListPanel panel;
    
    StageLabelProvider(StageListPanel panel) {
        this.panel = panel;
    }
    
    @Override
    public StyledString getStyledText(Object element) {
        StageEntry stage = (StageEntry) element;
        StyledString style = new StyledString("Stage " + stage.stageNum + ": " + stage.getOperator());
        if (stage.getStageName() != null && !stage.getStageName().isEmpty()) {
            style.append(" - ");
            style.append(stage.getStageName(), new TitleStyler(this));
        }
        return style;
    }

    @Override
    public Color getForeground(Object o) {
        // Disabled stages use the table's foreground at alpha 100; returning null for enabled ones
        // leaves the default colour.
        return ((StageEntry) o).isEnabled() ? null : Colors.withAlpha(panel.viewer.getTable().getForeground(), 100);
    }
}
