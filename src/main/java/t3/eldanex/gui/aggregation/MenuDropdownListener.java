/*
 * Handles a dropdown tool item. A click on its arrow pops up the menu just below the item; a click
 * on the item's body instead asks the panel's controller to show output.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;

class MenuDropdownListener extends SelectionAdapter {
    
    final ToolBar toolBar;
    final Menu menu;
    final StageListPanel panel;

    MenuDropdownListener(StageListPanel panel, ToolBar bar, Menu menu) {
        this.panel = panel;
        this.toolBar = bar;
        this.menu = menu;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (e.detail == SWT.ARROW) {
            Rectangle rect = panel.dropdown.getBounds();
            // The item's bounds are relative to the tool bar, so its bottom-left corner is mapped
            // to display coordinates before the menu is placed there.
            Point pt = new Point(rect.x, rect.y + rect.height);
            pt = toolBar.toDisplay(pt);
            menu.setLocation(pt.x, pt.y);
            menu.setVisible(true);
        }
        else {
            panel.controller.showOutput(true);
        }
    }
}
