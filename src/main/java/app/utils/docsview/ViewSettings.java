package app.utils.docsview;

/**
 * Display settings of a documents view: how many rows the table shows per page.
 */
public class ViewSettings {

    private final int pageSize;

    public ViewSettings(final int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }
}
