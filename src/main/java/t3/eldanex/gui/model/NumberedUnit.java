/*
 * Wraps a ScriptUnit as a table row, adding a display number and the tab item tied to it.
 * Description and tooltip come from the unit's source label, the styled text comes from its
 * source, and the target path comes from its target.
 */
package t3.eldanex.gui.model;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.CTabItem;

public class NumberedUnit implements UnitDisplay {
    // Field names are looked up by name in ScriptJob.registerConverters
    private int number;
    private ScriptUnit unit;
    /**
     * Stays null until setTabItem is called; the constructor never sets it.
     */
    private CTabItem tabItem;

    public NumberedUnit(int number, ScriptUnit unit) {
        this.number = number;
        this.unit = unit;
    }

    @Override
    public String getDescription() {
        return this.unit.getSourceLabel().describe();
    }

    @Override
    public StyledString getStyledText() {
        return this.unit.getSource().getStyledLabel();
    }

    @Override
    public String getTargetPath() {
        if(unit.getTarget() == null) return "";
        // With no target the cell is empty; an invalid target shows its stored invalid path, and a
        // valid one shows the container's text.
        return !unit.getTarget().isValid() ? unit.getTarget().getInvalidPath() : unit.getTarget().describe();
    }

    @Override
    public String getTooltip() {
        return this.unit.getSourceLabel().describe();
    }

    public int getNumber() {
        return this.number;
    }

    public CTabItem getTabItem() {
        return tabItem;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setTabItem(CTabItem tabItem) {
        this.tabItem = tabItem;
    }

    public ScriptUnit getUnit() {
        return this.unit;
    }
}
