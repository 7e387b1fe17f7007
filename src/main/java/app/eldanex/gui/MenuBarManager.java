/*
 * Builds the main window's menu bar once, in the constructor, and attaches it to the shell. The
 * File › Connect list comes from the connection definitions present when the constructor runs. The
 * View menu is handed off to ViewMenuManager. The Help menu holds the update check and, only in
 * leak-tracking runs, the leak dialog.
 */
package app.eldanex.gui;

import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.model.ConnectionDefinition;
import t3.utils.gui.AppMenuItem;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.widgets.editor.EditorArea;

/**
 * The main window's menu bar: File, View and Help.
 */
class MenuBarManager {

    /**
     * Package-private so the listeners, which are given this manager, can reach the window and
     * menus.
     */
    final AppContext appWindow;
    final Menu menuBar;
    final Menu fileMenu;
    final ViewMenuManager viewMenuManager;
    final AppMenuItem checkForUpdateItem;

    MenuBarManager(AppContext appWindow, Shell shell, Supplier<EditorArea> activeEditorArea) {
        this.appWindow = appWindow;
        menuBar = new Menu(shell, SWT.BAR);
        shell.setMenuBar(menuBar);

        fileMenu = MenuHelper.createSubmenu(menuBar, "&File");
        Menu connectMenu = MenuHelper.createSubmenu(fileMenu, "&Connect");
        // Each definition gets its own listener holding that definition, so a click connects
        // exactly the one chosen.
        for (ConnectionDefinition connection : appWindow.getConnectionManager().getDefinitions()) {
            MenuHelper.createPushItem(connectMenu, connection.getName())
                    .addSelectionListener(new ConnectionSelectionListener(this, connection));
        }
        MenuHelper.createActionItem(fileMenu, "E&xit", shell::close);

        // The active editor area is passed as a supplier, so the View menu reads whichever area is
        // current when it acts, not the one present now.
        viewMenuManager = new ViewMenuManager(appWindow, menuBar, activeEditorArea, ShortcutTable.getInstance());
        viewMenuManager.createMenu();

        Menu helpMenu = MenuHelper.createSubmenu(menuBar, "&Help");
        checkForUpdateItem = MenuHelper.createPushItem(helpMenu, "Check for &Updates...");
        // The listener receives its own item, so it can act on the item that started the check.
        checkForUpdateItem.addSelectionListener(new UpdateCheckListener(this, checkForUpdateItem));
        // A developer's item: only a run started with leak tracking has a tracker to show.
        if (Main.getLeakTracker() != null) {
            // The tracker is read again when the item is chosen; an empty set is passed as the
            // second argument.
            MenuHelper.createActionItem(helpMenu, "SWT &Leaks...", () -> Main.getLeakTracker().openDialog(shell, Set.of()));
        }
    }
}
