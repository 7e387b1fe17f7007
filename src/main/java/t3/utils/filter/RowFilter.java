package t3.utils.filter;

import t3.utils.docsview.tableview.TableRow;

/**
 * Decides whether a table row is shown while the view's filters are active.
 */
public interface RowFilter {

    boolean accept(TableRow row);
}
