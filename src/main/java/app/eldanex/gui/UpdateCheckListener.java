package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;

import t3.utils.NamedThread;
import t3.utils.gui.AppMenuItem;
import t3.utils.online.updates.UpdateManager;

/**
 * Runs a manual update check on a worker thread. The item stays disabled until the check returns.
 */
class UpdateCheckListener extends SelectionAdapter {

    final AppMenuItem item;
    final MenuBarManager owner;

    UpdateCheckListener(MenuBarManager owner, AppMenuItem checkForUpdateItem) {
        this.owner = owner;
        this.item = checkForUpdateItem;
    }
    @Override
    public void widgetSelected(SelectionEvent event) {
        // Keep the item disabled while a check is running
        this.item.setEnabled(false);
        // The check runs off the UI thread so the GUI is not blocked meanwhile.
        Runnable r = () -> {
            UpdateManager.getInstance().performManualUpdateCheck();
            // SWT widgets may only be touched on the UI thread. The item may also be disposed
            // before the check finishes.
            Display.getDefault().asyncExec(() -> {
                if (!item.isDisposed()) item.setEnabled(true);
            });
        };
        new NamedThread( r, "performManualUpdateCheck" ).start();
    }
}
