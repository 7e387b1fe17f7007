package t3.utils.docsprefs.paging;

/**
 * A page of a result: its number, counted from zero. Pages are values, so a page kept from one
 * view can be handed to the next.
 */
public final class DocsPage {

    public static final DocsPage FIRST = new DocsPage(0);

    private final int number;

    public DocsPage(int number) {
        this.number = Math.max(0, number);
    }

    public int getNumber() {
        return number;
    }

    public DocsPage next() {
        return new DocsPage(number + 1);
    }

    public DocsPage previous() {
        return new DocsPage(number - 1);
    }

    /**
     * Index of the page's first document when each page holds rowLimit documents.
     */
    public int getOffset(int rowLimit) {
        return number * rowLimit;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocsPage && ((DocsPage) o).number == number;
    }

    @Override
    public int hashCode() {
        return number;
    }

    @Override
    public String toString() {
        return "page " + (number + 1);
    }
}
