package app.utils.docsview;

/**
 * Which page of a table's rows is shown. A table whose rows all fit on one page is complete: it
 * has no further pages.
 */
public class Paging {

    private final boolean complete;
    private int page = 0;
    private int pageSize = Integer.MAX_VALUE;
    private int rowCount = 0;

    public Paging(final boolean complete) {
        this.complete = complete;
    }

    public Paging(final int page, final int pageSize, final int rowCount) {
        this(rowCount <= pageSize);
        this.pageSize = Math.max(1, pageSize);
        this.rowCount = rowCount;
        this.page = Math.max(0, Math.min(page, getPageCount() - 1));
    }

    public boolean isComplete() {
        return complete;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageCount() {
        return complete ? 1 : (rowCount + pageSize - 1) / pageSize;
    }

    /**
     * Index of the first row on the page.
     */
    public int getFirstRow() {
        return complete ? 0 : page * pageSize;
    }

    /**
     * Index after the last row on the page.
     */
    public int getEndRow() {
        return complete ? rowCount : Math.min(rowCount, getFirstRow() + pageSize);
    }

    public boolean hasNext() {
        return page + 1 < getPageCount();
    }

    public boolean hasPrevious() {
        return page > 0;
    }
}
