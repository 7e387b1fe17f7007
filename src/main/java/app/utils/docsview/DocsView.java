package app.utils.docsview;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

import app.eldanex.gui.AppContext;
import t3.utils.Feature;
import t3.utils.FeatureFlags;
import t3.utils.docsview.tableview.TableColumn;
import t3.utils.docsview.tableview.TableHolder;
import t3.utils.docsview.tableview.TableModel;
import t3.utils.docsview.tableview.TableQuery;
import t3.utils.docsview.tableview.TableRow;
import t3.utils.docsview.tableview.TableViewer;
import t3.utils.document.DiffArray;
import t3.utils.document.DiffLeaf;
import t3.utils.document.DocumentNode;
import t3.utils.document.DocumentSource;
import t3.utils.document.FieldNode;
import t3.utils.document.FieldType;

/**
 * Hosts a search bar and a table holder. Most methods forward to the table viewer when one exists,
 * and fall back to false, 0, null or an empty list when none does.
 */
public class DocsView extends Composite implements SearchableView, FlagHolder, t3.utils.gui.SearchHost {

    /**
     * Static, so saved view states are shared by every DocsView and looked up by context and
     * model.
     */
    private static final StateStore stateStore = AppContext.getServices().getSessionStore();

    private final DocsViewOptions options;
    boolean hideEmpty = false;
    boolean showEmpty = true;
    List filters = new ArrayList();
    final TableHolder tableView;
    boolean autoRefresh = true;
    FocusListener focusListener;
    private DocsTableViewState viewState;
    private TableModel currentDocs;
    private String searchText;
    boolean filterActive = false;
    boolean tableEnabled = true;
    private boolean showFields;
    private boolean showDocs;
    public t3.utils.gui.SearchBar searchBar;
    private List matches = new ArrayList();
    private ViewSettings settings = t3.utils.settings.AppSettings.instance().defaultViewSettings();
    private ViewContext context;
    private CellStyle customStyle = null;
    final CellStyle globalStyle;

    public DocsView(Composite parent, ViewContext context, DocsViewOptions options, t3.utils.FieldVisitor visitor,
            boolean showFields, boolean showDocuments, boolean hideEmpty, boolean autoRefresh) {
        super(parent, SWT.NONE);
        this.context = context;
        this.options = options;
        this.globalStyle = CellStyle.getGlobal();

        setLayout(t3.utils.swt.GridLayoutBuilder.create()
                .columns(1)
                .build());
        searchBar = new t3.utils.gui.SearchBar(this, SWT.NONE, this);
        searchBar.setMargins(5, 5, 5, 5);

        this.showFields = t3.utils.settings.AppSettings.instance().isShowFieldsByDefault();
        this.showDocs = t3.utils.settings.AppSettings.instance().getDocsConfig().isShowDocs();
        tableView = new TableHolder(new TableConfig(this, options, visitor, showFields, showDocuments, hideEmpty, autoRefresh));
    }

    public void setTableEnabled(boolean tableEnabled) {
        this.tableEnabled = tableEnabled;
    }

    public void refreshView() {
        getTable()
                .ifPresent(viewer -> setDocs(viewer.getModel().snapshot()));
    }

    /**
     * Stored state is reloaded only when there is no state yet or the new documents render
     * differently as text. Otherwise the in-memory state is kept, so layout changes survive a
     * refresh of the same documents.
     */
    public void setDocs(TableModel docs) {
        Preconditions.checkNotNull(docs);
        boolean needDefault = false;
        // This compares against the previous documents, so it must run before currentDocs is
        // replaced below.
        if (viewState == null || !this.currentDocs.toString().equals(docs.toString())) {
            viewState = loadState(docs);
        }
        this.currentDocs = docs;
        // nothing stored for these documents: start from a fresh state and apply the default layout
        if (viewState == null || viewState.isEmpty()) {
            needDefault = true;
            viewState = newState();
        }
        // The query gets a copy, so viewState is not changed until it is read back from the
        // resulting model. The previous model's search terms are dropped, so a cleared text shows
        // every row.
        TableQuery query = docs.getQuery()
                .withState(viewState.copy())
                .withSearchTerms(List.of())
                .matchCase(options.isCaseSensitive())
                .matchWholeWord(options.isWholeWord());
        // A null or empty search text adds no search terms.
        if (!Strings.isNullOrEmpty(searchText)) {
            query = query.withSearchTerms(Lists.newArrayList(searchText));
        }
        TableModel model = docs.applyQuery(query);
        // The default layout is applied after the query, so it works on the queried model. The app
        // setting chooses flat or tree.
        if (needDefault) {
            if (t3.utils.settings.AppSettings.instance().isAlternateLayout()) {
                model = StateDefaults.applyFlat(model);
            } else {
                model = StateDefaults.applyTree(model);
            }
        }
        // Reading the state back makes any default layout applied above the current state.
        viewState = model.getQuery().getState().copy();
        tableView.setModel(model);
        // Old matches are unflagged before the list is dropped. With the list null, hasNoMatches
        // reports true until a new search runs.
        markMatches(false);
        matches = null;
        // The search is revealed again so the match count reflects the new model.
        if (searchBar.isSearchOpen()) {
            searchBar.reveal(true, false, false);
            updateSearchBar();
        }
    }

    public void saveState(TableModel model) {
        stateStore.save(context, model, viewState);
    }

    protected DocsTableViewState loadState(TableModel model) {
        return applyStyle(stateStore.load(context, model));
    }

    protected DocsTableViewState newState() {
        return applyStyle(new DocsTableViewState());
    }

    /**
     * A custom style, when set, overrides the style of both loaded and new states. A null state is
     * returned unchanged.
     */
    private DocsTableViewState applyStyle(DocsTableViewState state) {
        if (state != null && customStyle != null) {
            state.setStyle(customStyle);
        }
        return state;
    }

    public void updateState(TableModel model) {
        this.viewState = model.getQuery().getState().copy();
    }

    /**
     * Never returns null. A fresh state returned when none exists is not stored, so changes made
     * to it are lost.
     */
    public DocsTableViewState getState() {
        return Objects.requireNonNullElseGet(viewState, DocsTableViewState::new);
    }

    public void addField(String name, FieldType type) {
        getTable()
                .ifPresent(viewer -> viewer.addField(name, type));
    }

    Optional<TableViewer> getTable() {
        return tableView.findViewer();
    }

    @Override
    public boolean isCaseSensitive() {
        return getTable()
                .map(viewer -> viewer.isCaseSensitive())
                .orElse(false);
    }

    @Override
    public boolean isWholeWord() {
        return getTable()
                .map(viewer -> viewer.isWholeWord())
                .orElse(false);
    }

    @Override
    public boolean isNotCaseSensitive() {
        return getTable()
                .map(viewer -> viewer.isNotCaseSensitive())
                .orElse(false);
    }

    public void setGridEnabled(boolean enabled) {
        getTable()
                .ifPresent(viewer -> viewer.setGridEnabled(enabled));
    }

    void clearTable() {
        getTable()
                .ifPresent(viewer -> viewer.clear());
    }

    void copyRows() {
        getTable()
                .ifPresent(viewer -> viewer.copyRows());
    }

    void pasteRows() {
        getTable()
                .ifPresent(viewer -> viewer.pasteRows());
    }

    public void undo() {
        getTable()
                .ifPresent(viewer -> viewer.undo());
    }

    public void redo() {
        getTable()
                .ifPresent(viewer -> viewer.redo());
    }

    public void resetTable() {
        getTable()
                .ifPresent(viewer -> viewer.resetTable());
    }

    /**
     * Returns null, not an empty array, when there is no viewer.
     */
    public DiffArray getDiffArray() {
        return getTable()
                .map(viewer -> viewer.getDiffArray())
                .orElse(null);
    }

    public FieldNode getFocusedField() {
        return getTable()
                .map(viewer -> viewer.getFocusedField())
                .orElse(null);
    }

    public FieldNode getSelectedNode() {
        return getTable()
                .map(viewer -> viewer.getSelectedNode())
                .orElse(null);
    }

    public List<TableRow> getRecords() {
        return getTable()
                .map(viewer -> viewer.getRecords())
                .orElse(null);
    }

    public TableRow getFirstRecord() {
        return Optional.ofNullable(getRecords())
                .orElse(List.of())
                .stream()
                .findFirst()
                .orElse(null);
    }

    public void setSource(DocumentSource source) {
        setDocs(TableModel.ofSource(source));
    }

    @Override
    public void setDocument(DocumentNode node) {
        tableView.reset();
        setDocs(TableModel.ofDocument(node, getTable()
                .map(viewer -> viewer.getModel())
                .orElse(null)));
    }

    public void addRecord(DiffLeaf record) {
        getTable()
                .ifPresent(viewer -> viewer.addRecord(record));
        runAsync(record);
    }

    public void addRecordRef(FieldNode field) {
        getTable()
                .ifPresent(viewer -> viewer.addRecordRef(field));
        updateSearchBar();
    }

    public void onFieldChanged(FieldNode field, ChangeEvent event) {
        refreshView();
    }

    public void replaceDoc(DiffLeaf record) {
        refreshView();
        runAsync(record);
    }

    public void runAsync(FieldNode field) {
        // Must be called on the UI thread, since Display.getCurrent() is null elsewhere. The
        // highlight runs later, and the viewer may be disposed by then.
        Display.getCurrent().asyncExec(() -> getTable()
                .filter(viewer -> !viewer.isDisposed())
                .ifPresent(viewer -> viewer.highlightField(field)));
    }

    public List getColumns() {
        return getTable()
                .map(viewer -> viewer.getColumns())
                .orElse(Lists.newArrayList());
    }

    public List getRows() {
        return getTable()
                .map(viewer -> viewer.getRows())
                .orElse(Lists.newArrayList());
    }

    public int getCount() {
        return getTable()
                .map(viewer -> viewer.getCount())
                .orElse(0);
    }

    /**
     * Without a viewer, each call returns a new Paging(true).
     */
    public Paging getPaging() {
        return getTable()
                .map(viewer -> viewer.getPaging())
                .orElse(new Paging(true));
    }

    /**
     * Only a model whose document is a DocumentNode is renamed. The model is rebuilt so the new
     * name is shown.
     */
    public void renameDoc(String name) {
        getTable()
                .filter(viewer -> viewer.getModel().getDocument() instanceof DocumentNode)
                .ifPresent(viewer -> {
                    DocumentNode node = (DocumentNode) viewer.getModel().getDocument();
                    node.setName(name);
                    setDocs(TableModel.ofDocument(node, viewer.getModel()));
                });
    }

    public boolean isEditing() {
        return getTable()
                .map(viewer -> viewer.isEditing())
                .orElse(false);
    }

    @Override
    public boolean setFocus() {
        getTable()
                .ifPresent(viewer -> viewer.setFocus());
        return false;
    }

    public void setEditable(boolean editable) {
        getTable()
                .ifPresent(viewer -> viewer.setEditable(editable));
    }

    public void setShowEmpty(boolean showEmpty) {
        this.showEmpty = showEmpty;
        refreshView();
    }

    public void setHideEmpty(boolean hideEmpty) {
        this.hideEmpty = hideEmpty;
        refreshView();
    }

    public void setFocusListener(FocusListener focusListener) {
        this.focusListener = focusListener;
        getTable()
                .ifPresent(viewer -> viewer.setFocusListener(focusListener));
    }

    public void highlightField(FieldNode field) {
        getTable()
                .ifPresent(viewer -> viewer.highlightField(field));
    }

    @Override
    public void setCustomStyle(CellStyle style) {
        this.customStyle = style;
    }

    @Override
    public void changeStyle(CellStyle style) {
        // The style is persisted only once documents are set. Otherwise only the view refreshes.
        if (currentDocs != null) {
            getState().setStyle(style);
            saveState(currentDocs);
        }
        refreshView();
    }

    /**
     * Precedence is the style stored in the state, then the custom style, then the global style.
     */
    @Override
    public CellStyle getCellStyle() {
        if (currentDocs != null && getState().getStyle() != null) {
            return getState().getStyle();
        }
        if (customStyle != null) {
            return customStyle;
        }
        return globalStyle;
    }

    @Override
    public boolean hasCustomStyle() {
        if (currentDocs != null) {
            return getState().getStyle() == null;
        }
        return true;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
        getTable()
                .ifPresent(viewer -> viewer.setAutoRefresh(autoRefresh));
    }

    public void addFilter(t3.utils.filter.RowFilter filter) {
        filters.add(filter);
        getTable()
                .ifPresent(viewer -> viewer.addFilter(filter));
    }

    public Optional getSelected() {
        return getTable()
                .flatMap(viewer -> viewer.getSelected());
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
        refreshView();
    }

    public List getFilters() {
        return getTable()
                .map(viewer -> viewer.getFilters())
                .orElse(Lists.newArrayList());
    }

    public void clearFilters() {
        getTable()
                .ifPresent(viewer -> viewer.clearFilters());
    }

    public void setFilterActive(boolean filterActive) {
        // No refresh when the value is unchanged.
        if (filterActive == this.filterActive) {
            return;
        }
        this.filterActive = filterActive;
        refreshView();
    }

    /**
     * The viewer highlight toggle is skipped on Linux. When matches is null, only that toggle is
     * applied.
     */
    public void markMatches(boolean marked) {
        TableViewer viewer = (TableViewer) getTable()
                .orElse(null);
        if (viewer == null) {
            return;
        }
        if (!t3.utils.PlatformUtils.isLinux()) {
            viewer.setHighlight(marked);
        }
        if (matches == null) {
            return;
        }
        // When unmarking, every node on the path toward the root is unflagged. When marking, the
        // walk stops at the first node the viewer can highlight, and that node records the case
        // mode and search text.
        for (Object e : matches) {

            FieldNode field = (FieldNode) e;
            // flag the match and its parents up to the first node the viewer can highlight
            do {
                if (marked && viewer.canHighlight(field)) {
                    field.setFlagged(marked);
                    field.setModified(searchBar.isCaseSensitive());
                    field.setComment(searchBar.getSearchText());
                    break;
                }
                field.setFlagged(marked);
                field = field.getParent();
            } while (field.getParent() != null);
        }
    }

    public void refreshTable() {
        getTable()
                .ifPresent(viewer -> viewer.refreshTable());
    }

    public void setShowFields(boolean showFields) {
        this.showFields = showFields;
    }

    public void setShowDocs(boolean showDocs) {
        this.showDocs = showDocs;
    }

    public boolean isShowFields() {
        return showFields;
    }

    public boolean isShowDocs() {
        return showDocs;
    }

    public DocsViewOptions getOptions() {
        return options;
    }

    @Override
    public void openSearch(boolean replace, boolean findPrevious) {
        if (!FeatureFlags.hasFeature(Feature.TABLE_VIEW_SEARCH)) {
            return;
        }
        searchBar.open(replace, findPrevious);
        searchBar.relayout();
    }

    @Override
    public int findMatches(String text, boolean caseSensitive, boolean selectFirst) {
        // Text is lowercased here when matching ignores case, and the same flag is passed to
        // containsText.
        if (!caseSensitive) {
            text = text.toLowerCase(Locale.ROOT);
        }
        Optional viewerOpt = getTable();
        if (!viewerOpt.isPresent()) {
            return 0;
        }
        TableViewer viewer = (TableViewer) viewerOpt.get();
        TableModel model = viewer.getModel();
        // Keeps the order of first discovery (row by row, then column by column). A leaf reached
        // through several columns is counted once.
        LinkedHashSet found = new LinkedHashSet();
        DocsTableViewState state = model.getQuery().getState();
        for (TableRow row : model.getRows()) {
            for (TableColumn column : model.getColumns()) {
                // Columns hidden either on the column itself or in the view state are not
                // searched.
                if (column.isHidden() || state.isColumnHidden(column)) {
                    continue;
                }
                Optional node = column.findNode(row);
                if (!node.isPresent()) {
                    continue;
                }
                for (FieldNode field : ((FieldNode) node.get()).getLeaves()) {
                    if (!found.contains(field)) {
                        if (field.containsText(text, caseSensitive)) {
                            found.add(field);
                            field.setFlagged(true);
                        }
                    }
                }
            }
        }
        // Old matches are unmarked before the list is replaced, and the new list is marked
        // afterwards.
        markMatches(false);
        matches = new ArrayList(found);
        markMatches(true);
        viewer.refreshMatches();
        if (selectFirst) {
            // Selection waits until loading finishes. The view may be disposed by then, and the
            // list may be empty, or dropped when new documents were set meanwhile.
            t3.utils.swt.SwtUtil.runAfterLoad(matches, () -> {
                if (isDisposed()) {
                    return;
                }
                if (matches != null && !matches.isEmpty()) {
                    selectMatch(0);
                }
            });
        }
        // The count of distinct matching leaves.
        return matches.size();
    }

    @Override
    public void updateSearchBar() {
        // The count is refreshed only while the bar reports matches.
        if (searchBar.hasMatches()) {

            searchBar.refreshMatchCount();
        }
    }

    /**
     * index must lie within the current match list. The call returns false, selecting nothing,
     * when hasNoMatches is true.
     */
    @Override
    public boolean selectMatch(int index) {
        if (hasNoMatches()) {
            return false;
        }
        FieldNode field = (FieldNode) matches.get(index);
        getTable()
                .ifPresent(viewer -> viewer.selectField(field));
        return true;
    }

    @Override
    public void showSearch() {
        getTable()
                .ifPresent(TableViewer::showSearch);
    }

    @Override
    public boolean isSearchHidden() {
        return false;
    }

    @Override
    public void hideSearch() {
        searchBar.hideSearch();
    }

    @Override
    public void nextMatch() {
        searchBar.nextMatch();
    }

    @Override
    public boolean hasMatches() {
        return searchBar.hasMatches();
    }

    @Override
    public boolean isSearchOpen() {
        return searchBar.isSearchOpen();
    }

    @Override
    public void updateMatches(boolean marked) {
        markMatches(marked);
        getTable()
                .ifPresent(TableViewer::refreshMatches);
    }

    @Override
    public boolean isClosed() {
        return isDisposed();
    }

    @Override
    public String getSearchText() {
        // With no viewer, no focused field, or a root container, the result is an empty string.
        t3.utils.bson.FieldTextWriter writer = new t3.utils.bson.FieldTextWriter();
        FieldNode field = getFocusedField();
        if (field != null && !field.isRootContainer()) {
            return writer.write(field);
        }
        return "";
    }

    @Override
    public void attachMenu(Menu menu) {
        if (!FeatureFlags.hasFeature(Feature.TABLE_VIEW_SEARCH)) {
            return;
        }
        searchBar.attachMenu(menu);
    }

    // true when there are no matches or one of them no longer contains the search text
    public boolean hasNoMatches() {
        if (matches == null) {
            return true;
        }
        for (Object e : matches) {
            FieldNode field = (FieldNode) e;
            if (!field.containsText(searchBar.getSearchText(), searchBar.isCaseSensitive())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setSearchModeEnabled(boolean searching) {
        TableViewer viewer = (TableViewer) getTable().orElse(null);
        if (viewer != null) {
            viewer.setEditing(searching);
        }
        markMatches(searching);
        if (viewer != null) {
            viewer.refreshTable();
        }
    }

    @Override
    public void focusSearch() {
        setFocus();
    }

    public void setSettings(ViewSettings settings) {
        this.settings = settings;
    }

    public ViewSettings getSettings() {
        return settings;
    }

    /**
     * The search state is updated first, then the search view is refreshed.
     */
    public void refreshSearchBar() {
        tableView.findViewer()
                .ifPresent(TableViewer::updateSearch);
        tableView.findViewer()
                .ifPresent(TableViewer::refreshSearchView);
    }
}
