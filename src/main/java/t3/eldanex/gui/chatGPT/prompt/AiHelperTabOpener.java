/*
 * Opens a collection tab for the session's connection, database and collection, then parses the
 * session's query code as a find query and copies its parts onto the tab. The filter is always
 * set, while projection, sort, skip and limit are set only when the parsed query has them, so the
 * tab keeps its own values otherwise. A tab that fails to open, code that does not parse, or any
 * exception while populating is logged and dropped rather than reaching the caller.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.pmw.tinylog.Logger;

/**
 * Opens the AI Helper's generated find query in a collection tab.
 *
 * <p>The query code of the session is parsed, its filter, projection, sort, skip and
 * limit are applied to the tab's fields, and the query is run right away when
 * auto-execution is enabled in the global settings.</p>
 */
class AiHelperTabOpener {
    private final app.eldanex.gui.AppContext appWindow;
    private final HelperSession session;

    AiHelperTabOpener(app.eldanex.gui.AppContext appWindow,
            HelperSession session) {
        this.appWindow = appWindow;
        this.session = session;
    }

    void openCollectionTab() {
        app.eldanex.gui.CollectionTab tab = appWindow
            .openCollectionTab(session.connection(),
                session.database(),
                session.collection().value(),
                "GLOBAL_AI_HELPER");

        if (tab == null) {
            Logger.error("Failed to open collection tab for: {}", session.collection().value());
            return;
        }

        populateTab(tab);
    }

    private void populateTab(app.eldanex.gui.CollectionTab tab) {
        // Catching every exception keeps a bad generated query from breaking the caller; the tab
        // stays open with whatever fields were set before the failure.
        try {
            t3.utils.query.model.ParsedQuery parsed = t3.utils.parse.QueryCodeParser.parseFindQuery(session.queryCode());
            if (parsed != null) {
                applyQuery(tab, parsed);
            } else {
                Logger.error("Failed to parse AI Helper query code");
            }
        } catch (Exception e) {
            Logger.error(e, "Failed to populate collection tab from AI Helper");
        }
    }

    private void applyQuery(app.eldanex.gui.CollectionTab tab,
            t3.utils.query.model.ParsedQuery parsed) {
        tab.setFilter(parsed.getFilter());

        if (parsed.hasProjection()) {
            tab.setProjection(parsed.getProjection().toJson());
        }
        if (parsed.hasSort()) {
            tab.setSort(parsed.getSort().toJson());
        }
        // Zero or a negative value means unset here, so a skip or limit of 0 leaves the tab's own
        // value in place.
        if (parsed.getSkip() > 0) {
            tab.setSkip(parsed.getSkip());
        }
        if (parsed.getLimit() > 0) {
            tab.setLimit(parsed.getLimit());
        }

        if (t3.utils.settings.GlobalSettings.getInstance().isAutoExecute()) {
            tab.executeQuery(getBatchSize(), 0, false);
            Logger.info("Auto-executed AI Helper query with correct projection and limit");
        }
    }

    /**
     * The per-connection batch size wins; the global setting is used when there is no connection
     * or the connection has no settings.
     */
    int getBatchSize() {
        if (session.connection() != null) {
            var settings = session.connection().getSettings();
            if (settings != null) {
                return settings.getBatchSize();
            }
        }
        return t3.utils.settings.GlobalSettings.getInstance().getBatchSize();
    }

}
