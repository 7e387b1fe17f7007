/*
 * Rebuilds a query menu from scratch each time fillMenu runs. Existing items are disposed first.
 * The controller then contributes saved queries and history when that feature is on, followed by
 * the new-query and query-action items, and then team-sharing items when enabled, with separators
 * between the groups. createMenuAdapter returns a QueryMenuAdapter bound to this builder and the
 * parent menu.
 */
package t3.eldanex.gui.aggregation;

import java.util.Optional;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.library.QueryTargets;
import t3.utils.Feature;
import t3.utils.FeatureFlag;
import t3.utils.Features;
import t3.utils.sharing.gui.menu.TeamSharingMenu;

public class QueryMenuBuilder {
    private final StageController controller;
    private final boolean teamSharing;

    public QueryMenuBuilder(StageController controller, boolean teamSharing) {
        this.controller = controller;
        this.teamSharing = teamSharing;
    }

    public MenuAdapter createMenuAdapter(Menu parent) {
        return new QueryMenuAdapter(this, parent);
    }
    
    final void fillMenu(Menu menu) {
        // Disposing the old items first keeps repeated fills from stacking duplicate entries.
        Stream.of(menu.getItems()).forEach(MenuItem::dispose);
        
        if (Features.isOn(Feature.SAVED_QUERIES_AND_HISTORY)) {
            controller.addSavedQueries(menu);
            new MenuItem(menu, SWT.SEPARATOR);
            controller.addHistory(menu);
        }
        controller.addNewQuery(menu);
        controller.addQueryActions(menu);
        
        // The constructor flag and the global TEAM_SHARING flag are checked separately, so both
        // blocks, each with its own separator, can appear.
        if (teamSharing) {
            new MenuItem(menu, SWT.SEPARATOR);
            controller.addTeamSharingItems(menu);
        }

        if (FeatureFlag.TEAM_SHARING.isEnabled()) {
            new MenuItem(menu, SWT.SEPARATOR);
            // When no query is current, a null target is passed along with the default QueryRef.
            TeamSharingMenu.add(menu, Optional.ofNullable(controller.getCurrentQuery())
                    .map(QueryTargets::toTarget).orElse(null), QueryRef.getDefault());
        }
    }
}
