/*
 * Builds the context menu of one row of the stage list. Each item gets a listener bound to this
 * context, most also to the row's stage, and its enabled state comes from the stage or the
 * controller at the moment the menu is filled.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The context menu of one row of the stage list.
 */
class StageRowContext {

    final StageListPanel panel;
    final StageEntry stage;

    StageRowContext(StageListPanel panel, StageEntry stage) {
        this.panel = panel;
        this.stage = stage;
    }

    void fillMenu(Menu menu) {
        StageController controller = panel.controller;
        add(menu, "Select", new StageSelectListener(this, stage), true);
        // Enabled only while the stage number is below the stage count; with 4 stages, a stage
        // numbered 4 gets it disabled.
        add(menu, "Next Stage", new StageNextListener(this, stage), stage.getStageNum() < controller.getStages().size());
        new MenuItem(menu, SWT.SEPARATOR);
        add(menu, "Run to " + stage.describe(true), new StageRunListener(this), controller.canRun());
        add(menu, "Run Full Pipeline", new StageExecuteListener(this), controller.canExecute());
        add(menu, "Show Output", new StageDisplayListener(this), true);
        new MenuItem(menu, SWT.SEPARATOR);
        // The label follows the stage's current state, so one item both disables and enables.
        add(menu, stage.isEnabled() ? "Disable Stage" : "Enable Stage", new ToggleEnabledListener(this, stage), true);
        add(menu, "Remove Stage", new StageRemoveListener(this, stage), controller.canRemove());
        new MenuItem(menu, SWT.SEPARATOR);
        add(menu, "Options...", new StageOptionsListener(this, stage), true);
    }

    /**
     * Disabled items still carry their listener; SWT just does not select them.
     */
    private static void add(Menu menu, String text, SelectionListener listener, boolean enabled) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.setEnabled(enabled);
        item.addSelectionListener(listener);
    }
}
