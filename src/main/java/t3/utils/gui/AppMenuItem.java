package t3.utils.gui;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.shortcuts.ShortcutId;

/**
 * The program's menu item. It remembers the shortcut bound to it, so refreshing the menu can
 * show the shortcut's current key.
 */
public class AppMenuItem extends MenuItem {

    private ShortcutId shortcutId;

    public AppMenuItem(Menu parent, int style) {
        super(parent, style);
    }

    /** Null when no shortcut is bound. */
    public ShortcutId getShortcutId() {
        return shortcutId;
    }

    public void setShortcutId(ShortcutId shortcutId) {
        this.shortcutId = shortcutId;
    }

    @Override
    protected void checkSubclass() {
        // Subclassing is intended.
    }
}
