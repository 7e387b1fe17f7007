/*
 * Shows a unit's target path in a table column by casting each row to UnitDisplay and returning
 * its getTargetPath result.
 */
package t3.eldanex.gui.labels;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

import t3.eldanex.gui.model.UnitDisplay;

public class TargetPathLabelProvider extends ColumnLabelProvider {
    @Override
    public String getText(Object element) {
        return ((UnitDisplay) element).getTargetPath();
    }

    @Override
    public Color getForeground(Object element) {
        return super.getForeground(element);
    }
}
