package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.gui.AppMenuItem;
import t3.utils.shortcuts.ShortcutBinder;
import t3.utils.shortcuts.ShortcutId;
import t3.utils.shortcuts.ShortcutTable;

/**
 * Builds menu items the way the main menus use them.
 */
final class MenuHelper {

    private MenuHelper() {
    }

    /**
     * A cascade item on the bar and the drop-down menu it opens; returns the drop-down.
     */
    static Menu createSubmenu(Menu bar, String text) {
        MenuItem cascade = new MenuItem(bar, SWT.CASCADE);
        cascade.setText(text);
        Menu submenu = new Menu(bar.getShell(), SWT.DROP_DOWN);
        cascade.setMenu(submenu);
        return submenu;
    }

    /**
     * An item that runs the action when chosen. SWT.NONE makes a push item.
     */
    static AppMenuItem createItem(Menu menu, String text, Runnable action, int style) {
        AppMenuItem item = new AppMenuItem(menu, style == SWT.NONE ? SWT.PUSH : style);
        item.setText(text);
        item.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> action.run()));
        return item;
    }

    static AppMenuItem createActionItem(Menu menu, String text, Runnable action) {
        return createItem(menu, text, action, SWT.PUSH);
    }

    static AppMenuItem createPushItem(Menu menu, String text) {
        AppMenuItem item = new AppMenuItem(menu, SWT.PUSH);
        item.setText(text);
        return item;
    }

    static AppMenuItem createCheckItem(Menu menu, String text, ShortcutId shortcut, ShortcutTable table) {
        AppMenuItem item = new AppMenuItem(menu, SWT.CHECK);
        item.setText(text);
        ShortcutBinder.bindShortcut(item, shortcut, table);
        return item;
    }

    /**
     * With refreshShortcuts set, shows the current key of each item's bound shortcut. Items may
     * be null (left out by the edition) and are skipped.
     */
    static void updateItems(Menu menu, boolean refreshShortcuts, MenuItem[] items) {
        if (!refreshShortcuts || menu.isDisposed()) return;
        for (MenuItem item : items) {
            if (item instanceof AppMenuItem && !item.isDisposed() && ((AppMenuItem) item).getShortcutId() != null) {
                ShortcutBinder.applyShortcut(item, ((AppMenuItem) item).getShortcutId());
            }
        }
    }
}
