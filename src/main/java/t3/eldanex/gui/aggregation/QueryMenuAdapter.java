package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

/**
 * Builds the query menu afresh each time it is shown, so it lists the current queries.
 */
class QueryMenuAdapter extends MenuAdapter {
    final QueryMenuBuilder builder;
    final Menu menu;

    QueryMenuAdapter(QueryMenuBuilder builder, Menu menu) {
        this.builder = builder;
        this.menu = menu;
    }

    @Override
    public void menuShown(MenuEvent e) {
        builder.fillMenu(menu);
    }
}
