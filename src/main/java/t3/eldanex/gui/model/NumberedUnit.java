package t3.eldanex.gui.model;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.CTabItem;

/**
 * Wraps a ScriptUnit with a display number and the tab item that shows it. Its fields are aliased
 * for XStream.
 */
public class NumberedUnit implements UnitDisplay {
    // Field names are looked up by name in ScriptJob.registerConverters
    private int aeH;
    private ScriptUnit abm;
    private CTabItem aeI;

    public NumberedUnit(int number, ScriptUnit unit) {
        this.aeH = number;
        this.abm = unit;
    }

    @Override
    public String getDescription() {
        // The description and the tooltip are both the source label's description.
        return this.abm.getSourceLabel().describe();
    }

    @Override
    public StyledString getStyledText() {
        // The unit's source must be set.
        return this.abm.getSource().getStyledLabel();
    }

    @Override
    public String getTargetPath() {
        if(abm.getTarget() == null) return "";
        // An invalid target shows the path recorded as invalid rather than the container
        // description.
        return !abm.getTarget().isValid() ? abm.getTarget().getInvalidPath() : abm.getTarget().describe();
    }

    @Override
    public String getTooltip() {
        return this.abm.getSourceLabel().describe();
    }

    public int getNumber() {
        return this.aeH;
    }

    public CTabItem getTabItem() {
        return aeI;
    }

    public void setNumber(int number) {
        this.aeH = number;
    }

    public void setTabItem(CTabItem tabItem) {
        this.aeI = tabItem;
    }

    public ScriptUnit getUnit() {
        return this.abm;
    }
}
