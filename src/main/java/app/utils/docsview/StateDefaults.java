package app.utils.docsview;

import t3.utils.docsview.tableview.TableModel;

/**
 * The layouts a table starts with when no state was saved for its documents.
 */
public class StateDefaults {

    private StateDefaults() {
    }

    /**
     * Nested documents spread over dotted columns, one per field ("address.city").
     */
    public static TableModel applyFlat(final TableModel model) {
        return withLayout(model, true);
    }

    /**
     * One column per top-level field; nested documents and arrays are stepped into.
     */
    public static TableModel applyTree(final TableModel model) {
        return withLayout(model, false);
    }

    private static TableModel withLayout(final TableModel model, final boolean flat) {
        final DocsTableViewState state = model.getQuery().getState().copy();
        state.setFlat(flat);
        return model.applyQuery(model.getQuery().withState(state));
    }
}
