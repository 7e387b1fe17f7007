package app.utils.docsview;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.events.FocusListener;

import t3.utils.FieldVisitor;

/**
 * What a table viewer needs of the DocsView that holds it. The visibility options are read from
 * the view each time, so the view's setters take effect on its next refresh.
 */
public class TableConfig {

    private final DocsView view;
    private final DocsViewOptions options;
    private final boolean showDocuments;
    private Consumer<ChangeEvent> changeListener;

    public TableConfig(final DocsView view, final DocsViewOptions options, final FieldVisitor visitor, final boolean showFields,
            final boolean showDocuments, final boolean hideEmpty, final boolean autoRefresh) {
        this.view = view;
        this.options = options;
        this.showDocuments = showDocuments;
        // The view's own fields are what its setters change later, so they take the initial values.
        view.hideEmpty = hideEmpty;
        view.autoRefresh = autoRefresh;
    }

    public DocsView getView() {
        return view;
    }

    public DocsViewOptions getOptions() {
        return options;
    }

    /**
     * Whether a leading column names each row's document.
     */
    public boolean isShowDocuments() {
        return showDocuments;
    }

    /**
     * Columns empty in every row are hidden.
     */
    public boolean isHideEmpty() {
        return view.hideEmpty;
    }

    /**
     * Rows with no value in any shown column are still listed.
     */
    public boolean isShowEmpty() {
        return view.showEmpty;
    }

    public List getFilters() {
        return view.filters;
    }

    public boolean isFilterActive() {
        return view.filterActive;
    }

    public boolean isAutoRefresh() {
        return view.autoRefresh;
    }

    public FocusListener getFocusListener() {
        return view.focusListener;
    }

    public boolean isTableEnabled() {
        return view.tableEnabled;
    }

    public ViewSettings getSettings() {
        return view.getSettings();
    }

    public CellStyle getStyle() {
        return view.getCellStyle();
    }

    public void setChangeListener(final Consumer<ChangeEvent> changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Hands a change of the documents to the owner that writes them through.
     */
    public void fireChange(final ChangeEvent event) {
        if (changeListener != null) {
            changeListener.accept(event);
        }
    }
}
