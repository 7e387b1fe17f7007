package t3.utils.settings;

import app.utils.docsview.ViewSettings;

/**
 * Application-wide defaults of the documents views.
 */
public class AppSettings {

    private static final AppSettings instance = new AppSettings();

    private final DocsConfig docsConfig = new DocsConfig(true);

    public static AppSettings instance() {
        return instance;
    }

    /**
     * A new table shows 50 rows per page.
     */
    public ViewSettings defaultViewSettings() {
        return new ViewSettings(50);
    }

    /**
     * Whether a documents view starts with its field tree shown beside the table.
     */
    public boolean isShowFieldsByDefault() {
        return false;
    }

    public DocsConfig getDocsConfig() {
        return docsConfig;
    }

    /**
     * The alternate layout is the flat one, with nested fields as dotted columns; the default is
     * the tree layout, with nested documents as one column each.
     */
    public boolean isAlternateLayout() {
        return false;
    }

    /**
     * Defaults of the documents table.
     */
    public static class DocsConfig {

        private final boolean showDocs;

        DocsConfig(final boolean showDocs) {
            this.showDocs = showDocs;
        }

        /**
         * Whether the table starts with a leading column naming each row's document.
         */
        public boolean isShowDocs() {
            return showDocs;
        }
    }
}
