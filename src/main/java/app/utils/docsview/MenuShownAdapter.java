/*
 * Each time the menu is shown, builds a new menu from the panel's data model menu builder and
 * attaches it to the panel.
 */
package app.utils.docsview;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

class MenuShownAdapter extends MenuAdapter {

    final FieldTreePanel owner;

    MenuShownAdapter(FieldTreePanel owner) {
        this.owner = owner;
    }

    @Override
    public void menuShown(MenuEvent e) {
        Menu menu = owner.dataModel.getMenuBuilder().buildMenu();
        owner.attachMenu(menu);
    }
}
