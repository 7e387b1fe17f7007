package t3.utils.docsprefs;

import t3.utils.docsprefs.paging.DocsPage;

/**
 * The program-wide defaults for showing results: how many documents a page holds and which page
 * a new result opens on. A connection's own row limit takes precedence where one is known.
 */
public final class DocsSettings {

    static final int DEFAULT_ROW_LIMIT = 50;

    private static final DocsSettings INSTANCE = new DocsSettings();

    private DocsSettings() {
    }

    public static DocsSettings instance() {
        return INSTANCE;
    }

    public int getRowLimit() {
        return DEFAULT_ROW_LIMIT;
    }

    public DocsPage getPage() {
        return DocsPage.FIRST;
    }
}
