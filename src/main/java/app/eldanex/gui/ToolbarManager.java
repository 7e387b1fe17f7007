package app.eldanex.gui;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.swt.GridDataBuilder;
import t3.utils.tabs.TabKinds;
import t3.utils.widgets.editor.EditorTab;

/**
 * The main toolbar. "Open" opens a new tab of the kind last opened (the first named kind at the
 * start); the drop-down next to it lists every kind registered with a name; "Refresh" refreshes the
 * active tab.
 */
class ToolbarManager {

    final AppContext appWindow;
    final ToolBar toolBar;
    private final MenuEntry openEntry;
    private final ToolItem openItem;
    private final ToolItem kindsItem;
    private final ToolItem refreshItem;
    private Menu kindsMenu;

    ToolbarManager(AppContext appWindow, Composite parent) {
        this.appWindow = appWindow;
        toolBar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
        toolBar.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        List<String> kinds = TabKinds.getTypes();
        openEntry = new MenuEntry(kinds.isEmpty() ? null : kinds.get(0));
        openItem = new ToolItem(toolBar, SWT.PUSH);
        openItem.addSelectionListener(new OpenItemListener(this, openEntry));
        kindsItem = new ToolItem(toolBar, SWT.DROP_DOWN);
        kindsItem.setToolTipText("Open a tab of another kind");
        kindsItem.addSelectionListener(new ToolbarSelectionListener(this));
        new ToolItem(toolBar, SWT.SEPARATOR);
        refreshItem = new ToolItem(toolBar, SWT.PUSH);
        refreshItem.setText("Refresh");
        refreshItem.setToolTipText("Refresh the active tab");
        refreshItem.addSelectionListener(new CommandSelectionListener(this));
    }

    /**
     * Follows the registered kinds and the active tab; the window calls it whenever its tabs
     * change.
     */
    void update() {
        if (toolBar.isDisposed()) return;
        openItem.setText(openEntry.id == null ? "Open" : "Open " + TabKinds.getName(openEntry.id));
        openItem.setEnabled(openEntry.id != null);
        kindsItem.setEnabled(!TabKinds.getTypes().isEmpty());
        EditorTab tab = appWindow.getEditorArea().getActiveTab();
        refreshItem.setEnabled(tab != null && tab.canRefresh());
        toolBar.getParent().layout(true, true);
    }

    /**
     * The Open button now opens this kind.
     */
    void itemOpened(String id) {
        openEntry.id = id;
        update();
    }

    /**
     * Drops down the list of kinds under its item.
     */
    void handleToolbarSelection() {
        if (kindsMenu != null && !kindsMenu.isDisposed()) kindsMenu.dispose();
        kindsMenu = new Menu(toolBar.getShell(), SWT.POP_UP);
        for (String type : TabKinds.getTypes()) {
            MenuItem item = new MenuItem(kindsMenu, SWT.PUSH);
            item.setText(TabKinds.getName(type));
            item.addSelectionListener(new OpenItemListener(this, new MenuEntry(type)));
        }
        Rectangle bounds = kindsItem.getBounds();
        kindsMenu.setLocation(toolBar.toDisplay(bounds.x, bounds.y + bounds.height));
        kindsMenu.setVisible(true);
    }

    void handleCommandSelection() {
        EditorTab tab = appWindow.getEditorArea().getActiveTab();
        if (tab != null && tab.canRefresh()) tab.refresh();
    }

    Menu getKindsMenu() {
        return kindsMenu;
    }
}
