/*
 * Row contract that the unit table's label providers cast each element to.
 */
package t3.eldanex.gui.model;

import org.eclipse.jface.viewers.StyledString;

public interface UnitDisplay {
    String getDescription();
    String getTargetPath();
    String getTooltip();
    StyledString getStyledText();
}
