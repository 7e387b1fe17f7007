/*
 * Fills the number column of the unit table. Only NumberedUnit rows carry a number, so every other
 * UnitDisplay row gets null text instead of a number.
 */
package t3.eldanex.gui.labels;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

import t3.eldanex.gui.model.NumberedUnit;
import t3.eldanex.gui.model.UnitDisplay;

public class UnitNumberLabelProvider extends ColumnLabelProvider {
    @Override
    public String getText(Object element) {
        UnitDisplay unit = (UnitDisplay) element;
        if(unit instanceof NumberedUnit) {
            // The int is rendered as plain decimal, so a unit numbered 7 shows as "7".
            return Integer.toString(((NumberedUnit) unit).getNumber());
        } else {
            return null;
        }
    }

    @Override
    public Color getForeground(Object element) {
        return super.getForeground(element);
    }
}
