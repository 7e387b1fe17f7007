/*
 * Supplies the styled text and tooltip for a table column whose rows are UnitDisplay objects. Each
 * element is cast to UnitDisplay, so the viewer's input must hold only such rows, or the cast
 * throws ClassCastException.
 */
package t3.eldanex.gui.labels;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

import t3.eldanex.gui.model.UnitDisplay;

public class StyledUnitLabelProvider extends ColumnLabelProvider implements IStyledLabelProvider {
    @Override
    public String getToolTipText(Object element) {
        return ((UnitDisplay) element).getTooltip();
    }

    @Override
    public Color getForeground(Object element) {
        return super.getForeground(element);
    }


    @Override
    public StyledString getStyledText(Object element) {
        return ((UnitDisplay) element).getStyledText();
    }
}
