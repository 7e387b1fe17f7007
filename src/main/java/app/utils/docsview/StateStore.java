package app.utils.docsview;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import t3.utils.docsview.tableview.TableModel;

/**
 * Table view states by view context and the name of the documents' source, so a collection
 * keeps its layout each time it is shown in the same kind of view. States are copied in and out,
 * so later changes to a view's state are not stored until it is saved again.
 */
public class StateStore {

    private final Map<String, DocsTableViewState> states = new ConcurrentHashMap<>();

    public void save(final ViewContext context, final TableModel model, final DocsTableViewState state) {
        if (state == null) {
            return;
        }
        states.put(key(context, model), state.copy());
    }

    /**
     * Null when nothing was saved for this context and source.
     */
    public DocsTableViewState load(final ViewContext context, final TableModel model) {
        final DocsTableViewState state = states.get(key(context, model));
        return state == null ? null : state.copy();
    }

    private static String key(final ViewContext context, final TableModel model) {
        return (context == null ? "" : context.getName()) + "|" + model.getName();
    }
}
