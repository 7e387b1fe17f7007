/*
 * Adds separator items to menus; the menu is the new item's parent, so no reference is kept.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

final class MenuUtils {

    private MenuUtils() {
    }

    static void addSeparator(Menu menu) {
        new MenuItem(menu, SWT.SEPARATOR);
    }
}
