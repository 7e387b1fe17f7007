package t3.utils.shortcuts;

import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.gui.AppMenuItem;

/**
 * Puts shortcuts on menu items: the accelerator, so the key fires the item, and the key's name
 * after a tab in the item's text.
 */
public final class ShortcutBinder {

    private ShortcutBinder() {
    }

    /**
     * Shows the shortcut's current key on the item.
     */
    public static void applyShortcut(MenuItem item, ShortcutId id) {
        apply(item, ShortcutTable.getInstance().getAccelerator(id));
    }

    /**
     * Binds the shortcut to the item, so later refreshes of the menu keep it current.
     */
    public static void bindShortcut(MenuItem item, ShortcutId id, ShortcutTable table) {
        if (item instanceof AppMenuItem) ((AppMenuItem) item).setShortcutId(id);
        apply(item, table.getAccelerator(id));
    }

    private static void apply(MenuItem item, int accelerator) {
        if (item == null || item.isDisposed()) return;
        String text = item.getText();
        int tab = text.indexOf('\t');
        if (tab >= 0) text = text.substring(0, tab);
        if (accelerator != 0) {
            text += '\t' + SWTKeySupport.getKeyFormatterForPlatform().format(SWTKeySupport.convertAcceleratorToKeyStroke(accelerator));
        }
        item.setText(text);
        item.setAccelerator(accelerator);
    }
}
