package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.gui.icons.SliderDotImages;
import t3.utils.gui.icons.SliderDotState;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtil;

/**
 * The row of task icons under the main toolbar, grouped in sections. There is one per run, so
 * its state is static; it is shown until toggled off.
 */
class GlobalToolbar {

    static AppContext appWindow;
    private static ToolbarPanel panel;
    /** Holds the SQL to MongoDB migration icon. */
    static ToolbarPanel.Section migrationSection;

    private GlobalToolbar() {
    }

    static void create(AppContext window, Composite parent) {
        appWindow = window;
        panel = new ToolbarPanel(parent);
        panel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        migrationSection = new ToolbarPanel.Section(panel, "Migration");
        ToolItem migrationItem = new ToolItem(migrationSection.toolBar, SWT.PUSH);
        migrationItem.setText("SQL → MongoDB");
        migrationItem.setImage(SliderDotImages.getImage(SliderDotState.OpenConnectionsTreeSQLConnection));
        migrationItem.setToolTipText("Map the tables of a SQL connection to MongoDB collections");
        migrationItem.addSelectionListener(new MigrationFromSqlListener(migrationSection));
    }

    static boolean isShown() {
        return !SwtUtil.isDisposed(panel) && panel.getVisible();
    }

    /**
     * Hidden, the row also gives up its space in the window.
     */
    static void toggle() {
        if (SwtUtil.isDisposed(panel)) return;
        boolean show = !panel.getVisible();
        panel.setVisible(show);
        ((GridData) panel.getLayoutData()).exclude = !show;
        panel.getParent().layout(true, true);
    }

    /**
     * Runs before every global toolbar action: the main window comes to the front, since the
     * action opens its result there.
     */
    static void prepareAction() {
        Shell shell = AppContext.getShell();
        if (SwtUtil.isDisposed(shell)) return;
        shell.setMinimized(false);
        shell.setActive();
    }
}
