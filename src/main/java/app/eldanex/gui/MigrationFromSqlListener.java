/*
 * Toolbar handler that runs on selection. It first calls GlobalToolbar.prepareAction, then logs a
 * click for the SQLTOMONGO icon id, and then opens the MIGRATION_FROM_SQL task through
 * GlobalToolbar's static app window.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.tasks.kind.TaskKind;
import t3.utils.ToolbarIconId;
import t3.utils.analytics.UsageTracker;

class MigrationFromSqlListener extends SelectionAdapter {

    final ToolbarPanel.Section toolbar;
    MigrationFromSqlListener(ToolbarPanel.Section toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        GlobalToolbar.prepareAction();
        UsageTracker.INSTANCE.logClickOnToolbarIcon( ToolbarIconId.SQLTOMONGO.getId() );
        GlobalToolbar.appWindow.openTask( TaskKind.MIGRATION_FROM_SQL );

    }
}
