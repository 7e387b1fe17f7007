/*
 * Shows a TableModel's rows in an SWT table, one page at a time, with the model's columns minus
 * those hidden by the view state or, when configured, by being empty. render() is the central
 * pass: it recomputes shownRows, shownColumns and cellNodes from the model, rebuilds the header
 * columns, and fillItems fills only the current page; setModel, showPage, filters and every edit
 * end by calling it. Changes go through perform, which applies an Edit, pushes it on the undo
 * stack, clears the redo stack, tells the owner through config.fireChange and then refreshes.
 * focusColumn indexes shownColumns, and the matching SWT column is one further right whenever the
 * Document column is shown.
 */
package t3.utils.docsview.tableview;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.bson.BsonValue;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import app.utils.docsview.CellStyle;
import app.utils.docsview.ChangeEvent;
import app.utils.docsview.DocsTableViewState;
import app.utils.docsview.Paging;
import app.utils.docsview.TableConfig;
import t3.utils.bson.DocumentConverter;
import t3.utils.bson.FieldTextWriter;
import t3.utils.bson.query.parser.QueryParser;
import t3.utils.document.DiffArray;
import t3.utils.document.DiffDocument;
import t3.utils.document.DiffLeaf;
import t3.utils.document.DocumentGroup;
import t3.utils.document.FieldNode;
import t3.utils.document.FieldType;
import t3.utils.filter.RowFilter;

/**
 * The documents table: one row per document (or per value stepped into), one column per field.
 * Cells are edited in place; edits, added fields and pasted rows can be undone and are handed to
 * the view's owner as ChangeEvents. Rows are shown a page at a time.
 */
public class TableViewer extends Composite {

    /**
     * Source of all options: filters, style, page size, whether the Document column shows, the
     * owning view and the change sink.
     */
    private final TableConfig config;
    private final Table table;
    private final Label pagingLabel;
    private final Button previousButton;
    private final Button nextButton;
    private final FieldTextWriter writer = new FieldTextWriter();
    /**
     * Starts from the configured filters, but they only take effect while config.isFilterActive()
     * is true.
     */
    private final List<RowFilter> filters = new ArrayList<>();
    /**
     * Holds applied edits, newest on top; undo moves one to redoStack, and a fresh perform empties
     * redoStack.
     */
    private final Deque<Edit> undoStack = new ArrayDeque<>();
    private final Deque<Edit> redoStack = new ArrayDeque<>();
    /**
     * Identity set, so two cells whose fields are equal in value but are different nodes stay
     * apart; rebuilt on each render from every shown row, not only the current page.
     */
    private final Set<FieldNode> cellNodes = Collections.newSetFromMap(new IdentityHashMap<>());
    private TableModel model;
    /**
     * Every row passing the filters and the emptiness check, across all pages; render replaces the
     * list instead of changing it, so a list obtained earlier goes stale.
     */
    private List<TableRow> shownRows = new ArrayList<>();
    private List<TableColumn> shownColumns = new ArrayList<>();
    /**
     * Zero-based; fillItems stores back whatever page Paging reports for it.
     */
    private int page = 0;
    /**
     * -1 when no column has focus; an index into shownColumns otherwise, not an SWT column index.
     */
    private int focusColumn = -1;
    private boolean editable = true;
    /**
     * Set from outside while the search text takes the keys; isEditing also counts an open cell
     * editor.
     */
    private boolean editing = false;
    private boolean highlight = true;
    private boolean autoRefresh;
    /**
     * The open in-place editor, or null; closeEditor nulls it before disposing the widget.
     */
    private Text cellEditor;

    /**
     * An undoable change: apply and revert, and tell the owner what changed after either.
     */
    private static final class Edit {
        final Runnable apply;
        final Runnable revert;
        /**
         * Called with true after revert and with false after apply, whether the apply came from
         * perform or from redo.
         */
        final Consumer<Boolean> notifier;

        Edit(final Runnable apply, final Runnable revert, final Consumer<Boolean> notifier) {
            this.apply = apply;
            this.revert = revert;
            this.notifier = notifier;
        }
    }

    public TableViewer(final Composite parent, final TableConfig config) {
        super(parent, SWT.NONE);
        this.config = config;
        this.autoRefresh = config.isAutoRefresh();
        this.filters.addAll(config.getFilters());
        // Three grid columns: the table spans all three, and the row below holds the paging label,
        // then the two buttons.
        final GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);

        table = new Table(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        pagingLabel = new Label(this, SWT.NONE);
        // The label grabs the spare width, which pushes the buttons to the right edge.
        pagingLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        previousButton = new Button(this, SWT.PUSH);
        previousButton.setText("< Previous");
        nextButton = new Button(this, SWT.PUSH);
        nextButton.setText("Next >");
        // The page number is only moved by one here; render, through fillItems and Paging, decides
        // what page is finally shown.
        previousButton.addListener(SWT.Selection, e -> showPage(page - 1));
        nextButton.addListener(SWT.Selection, e -> showPage(page + 1));

        // Records the clicked column on mouse-down so that a following double-click edits that
        // cell.
        table.addListener(SWT.MouseDown, this::trackFocusColumn);
        table.addListener(SWT.MouseDoubleClick, e -> editFocusedCell());
        table.addListener(SWT.KeyDown, this::handleKey);
        // The configured listener is optional; setFocusListener can add more later.
        if (config.getFocusListener() != null) {
            table.addFocusListener(config.getFocusListener());
        }
        table.setMenu(createMenu());
    }

    public TableModel getModel() {
        return model;
    }

    /**
     * Any model change is shown at once; nothing here resets page, focus or the undo history.
     */
    public void setModel(final TableModel model) {
        this.model = model;
        render();
    }

    /**
     * Clears the history and the position but does not render, so the table keeps its items until
     * the next render.
     */
    void resetHistory() {
        undoStack.clear();
        redoStack.clear();
        page = 0;
        focusColumn = -1;
    }

    public boolean isCaseSensitive() {
        // With no model there is no query, and both search flags read as false.
        return model != null && model.getQuery().isMatchCase();
    }

    public boolean isWholeWord() {
        return model != null && model.getQuery().isWholeWord();
    }

    public boolean isNotCaseSensitive() {
        return !isCaseSensitive();
    }

    public void setGridEnabled(final boolean enabled) {
        table.setLinesVisible(enabled);
    }

    /**
     * Drops every document from the table (not from where they came from).
     */
    public void clear() {
        // A fresh model with an empty documents list but the same name, document and query, so the
        // layout and search are kept.
        if (model != null) {
            setModel(new TableModel(model.getName(), new ArrayList<>(), model.getDocument(), model.getQuery()));
        }
    }

    /**
     * Shows one more document, e.g. one copied in by another view; not an edit of the user.
     */
    public void addRecord(final DiffLeaf record) {
        if (model != null) {
            // Changes the model's list in place and then renders a snapshot; this bypasses
            // perform, so it fires no ChangeEvent and cannot be undone.
            model.getDocuments().add(record);
            setModel(model.snapshot());
        }
    }

    /**
     * Shows the document the field belongs to, unless it is shown already.
     */
    public void addRecordRef(final FieldNode field) {
        // A field with no container adds nothing; contains() compares by equals, so an equal
        // document already shown also prevents the add.
        final DiffLeaf record = field.getContainer();
        if (model != null && record != null && !model.getDocuments().contains(record)) {
            addRecord(record);
        }
    }

    // --- rendering

    /**
     * Works out the shown rows and columns from the model, the filters and the visibility
     * options, then rebuilds the table's columns and the items of the current page.
     */
    private void render() {
        // Called from widget events as well, which can arrive after the table is disposed.
        if (model == null || table.isDisposed()) {
            return;
        }
        // The editor goes before removeAll destroys the item it sits on; any text typed so far is
        // dropped, not committed.
        closeEditor();
        final DocsTableViewState state = model.getQuery().getState();
        shownRows = new ArrayList<>();
        for (TableRow row : model.getRows()) {
            if (acceptedByFilters(row)) {
                shownRows.add(row);
            }
        }
        shownColumns = new ArrayList<>();
        for (TableColumn column : model.getColumns()) {
            // The empty flag is recomputed from all model rows, not only filtered ones, so a
            // column that has values only in filtered-out rows is still shown.
            column.setHidden(config.isHideEmpty() && isEmptyColumn(column));
            // A column is left out if either the emptiness check or the user's hidden list in the
            // view state hides it.
            if (!column.isHidden() && !state.isColumnHidden(column)) {
                shownColumns.add(column);
            }
        }
        if (!config.isShowEmpty()) {
            // A row is dropped when every shown cell is missing or empty; with no shown columns
            // allMatch holds for each row, so every row is dropped.
            shownRows.removeIf(row -> shownColumns.stream().allMatch(column -> isEmpty(column.findNode(row).orElse(null))));
        }
        // Rebuilt here so canHighlight always refers to the rows and columns just computed.
        cellNodes.clear();
        for (TableRow row : shownRows) {
            for (TableColumn column : shownColumns) {
                column.findNode(row).ifPresent(cellNodes::add);
            }
        }
        // Keeps focus inside the new column range: focus 4 with three columns left becomes 2, and
        // with none left it becomes -1.
        focusColumn = Math.min(focusColumn, shownColumns.size() - 1);
        // The selection is kept by position, so an edit or a refresh leaves the same rows selected.
        final int[] selected = table.getSelectionIndices();
        // Drawing is suspended for the whole rebuild and turned back on only at its end, so the
        // table does not flicker.
        table.setRedraw(false);
        table.removeAll();
        // The set and order of columns can change with every render, so all header columns are
        // rebuilt from scratch.
        for (org.eclipse.swt.widgets.TableColumn column : table.getColumns()) {
            column.dispose();
        }
        // The Document column always takes SWT index 0, which is why other code adds an offset of
        // one.
        if (config.isShowDocuments()) {
            final org.eclipse.swt.widgets.TableColumn header = new org.eclipse.swt.widgets.TableColumn(table, SWT.LEFT);
            header.setText("Document");
            header.setWidth(120);
        }
        for (TableColumn column : shownColumns) {
            final org.eclipse.swt.widgets.TableColumn header = new org.eclipse.swt.widgets.TableColumn(table, SWT.LEFT);
            header.setText(column.getName());
            header.setWidth(140);
        }
        fillItems();
        // SWT ignores indices past the new item count, so a shorter page simply loses those
        // selected rows.
        table.setSelection(selected);
        table.setEnabled(config.isTableEnabled());
        table.setRedraw(true);
    }

    private void fillItems() {
        final Paging paging = getPaging();
        // Page changes elsewhere only set a wish; the value kept here is the one Paging settled
        // on.
        page = paging.getPage();
        final int offset = config.isShowDocuments() ? 1 : 0;
        final CellStyle style = config.getStyle();
        // The end row is exclusive: if Paging gives rows 50 to 100 of 120, items are made for
        // indices 50 through 99 and the label reads Rows 51-100 of 120.
        for (int i = paging.getFirstRow(); i < paging.getEndRow(); i++) {
            final TableRow row = shownRows.get(i);
            final TableItem item = new TableItem(table, SWT.NONE);
            // The row stored on each item is how getSelected, copyRows and pasting map items back
            // to rows.
            item.setData(row);
            if (offset > 0) {
                item.setText(0, row.getLabel());
            }
            for (int c = 0; c < shownColumns.size(); c++) {
                final FieldNode node = shownColumns.get(c).findNode(row).orElse(null);
                // Missing fields show as blank cells; the style may shorten long text.
                item.setText(c + offset, style.clip(cellText(node)));
                if (node != null && style.isColorByType()) {
                    item.setForeground(c + offset, typeColor(node.getType()));
                }
                // Highlighting reads the flags already set on the nodes, so refreshMatches only
                // needs to re-render.
                if (node != null && highlight && isMarked(node)) {
                    item.setBackground(c + offset, getDisplay().getSystemColor(SWT.COLOR_YELLOW));
                }
            }
        }
        pagingLabel.setText(shownRows.isEmpty() ? "No documents"
                : "Rows " + (paging.getFirstRow() + 1) + "-" + paging.getEndRow() + " of " + shownRows.size());
        previousButton.setEnabled(paging.hasPrevious());
        nextButton.setEnabled(paging.hasNext());
        // The label's text length changes, so the row of controls is laid out again.
        layout(true);
    }

    /**
     * A cell is marked when its field, or a field inside it, is flagged as a search match.
     */
    private static boolean isMarked(final FieldNode node) {
        // Depth-first: a flagged field deep inside a nested document marks the cell of the outer
        // field that holds it.
        if (node.isFlagged()) {
            return true;
        }
        for (FieldNode child : (List<FieldNode>) node.getChildren()) {
            if (isMarked(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Missing fields give an empty string; arrays are checked first so they get the elements
     * wording, and other groups show their field count, for example { 3 fields }.
     */
    private String cellText(final FieldNode node) {
        if (node == null) {
            return "";
        }
        if (node instanceof DiffArray) {
            return "[ " + node.childCount() + " elements ]";
        }
        if (node instanceof DocumentGroup) {
            return "{ " + node.childCount() + " fields }";
        }
        return writer.write(node);
    }

    private Color typeColor(final FieldType type) {
        // Types share colours in four groups (numbers, ids and times, booleans and null, documents
        // and arrays); any other type uses the normal list colour.
        switch (type) {
            case NUMBER:
            case NUMBER_INT:
            case NUMBER_LONG:
            case NUMBER_DECIMAL:
                return getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE);
            case OBJECT_ID:
            case DATE:
            case TIMESTAMP:
                return getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN);
            case BOOLEAN:
            case NULL:
                return getDisplay().getSystemColor(SWT.COLOR_DARK_MAGENTA);
            case DOCUMENT:
            case ARRAY:
                return getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
            default:
                return getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND);
        }
    }

    private boolean isEmptyColumn(final TableColumn column) {
        // Scans model.getRows(), all rows before filtering; a single row with a value keeps the
        // column.
        for (TableRow row : model.getRows()) {
            if (!isEmpty(column.findNode(row).orElse(null))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isEmpty(final FieldNode node) {
        // A missing field counts as empty; a document group is empty when it has no children, and
        // other nodes decide for themselves.
        return node == null || (node instanceof DocumentGroup ? node.childCount() == 0 : node.isEmpty());
    }

    private boolean acceptedByFilters(final TableRow row) {
        // While filtering is switched off, every row passes even if filters are registered.
        if (!config.isFilterActive()) {
            return true;
        }
        // Every filter must accept the row; one rejection drops it.
        for (RowFilter filter : filters) {
            if (!filter.accept(row)) {
                return false;
            }
        }
        return true;
    }

    private void saveLayout() {
        // The state is copied into the view first so that what is saved includes the latest
        // change.
        config.getView().updateState(model);
        config.getView().saveState(model);
    }

    private void showPage(final int newPage) {
        page = newPage;
        render();
    }

    public void refreshTable() {
        render();
    }

    public void refreshMatches() {
        // Same pass as refreshTable: match marks are read from the node flags during fillItems.
        render();
    }

    // --- reading

    public List<TableRow> getRecords() {
        // Rows from every page, in shown order, not just those on screen.
        return shownRows;
    }

    public List getRows() {
        return shownRows;
    }

    public List getColumns() {
        return shownColumns;
    }

    public int getCount() {
        return shownRows.size();
    }

    public Paging getPaging() {
        // Built fresh each time from the current page, the configured page size and the shown row
        // count.
        return new Paging(page, config.getSettings().getPageSize(), shownRows.size());
    }

    public Optional getSelected() {
        final int index = table.getSelectionIndex();
        // Only the first selected item counts, even when several rows are selected.
        return index < 0 ? Optional.empty() : Optional.ofNullable((TableRow) table.getItem(index).getData());
    }

    public FieldNode getSelectedNode() {
        // The whole row's node, which at a stepped level is the value stepped into.
        return ((Optional<TableRow>) getSelected()).map(TableRow::getNode).orElse(null);
    }

    /**
     * The field in the focused cell of the selected row; the row's own node when no column has
     * focus, and null when the cell is empty or nothing is selected.
     */
    public FieldNode getFocusedField() {
        final Optional<TableRow> row = getSelected();
        if (!row.isPresent()) {
            return null;
        }
        // Without a focused column the row's own node stands for the cell.
        if (focusColumn < 0 || focusColumn >= shownColumns.size()) {
            return row.get().getNode();
        }
        return shownColumns.get(focusColumn).findNode(row.get()).orElse(null);
    }

    public DiffArray getDiffArray() {
        // Collects the nodes of all shown rows across pages, in shown order.
        final List<FieldNode> nodes = new ArrayList<>();
        for (TableRow row : shownRows) {
            nodes.add(row.getNode());
        }
        return DocumentConverter.toDiffArray("rows", nodes);
    }

    // --- selection and search

    private void trackFocusColumn(final Event event) {
        // Clicks below the last item hit no row and leave focus unchanged.
        final TableItem item = table.getItem(new Point(event.x, event.y));
        if (item == null) {
            return;
        }
        final int offset = config.isShowDocuments() ? 1 : 0;
        for (int c = 0; c < table.getColumnCount(); c++) {
            if (item.getBounds(c).contains(event.x, event.y)) {
                // Subtracting the offset maps the click to shownColumns; a click in the Document
                // column gives -1, meaning no column.
                focusColumn = c - offset;
                return;
            }
        }
    }

    public int getFocusColumn() {
        return focusColumn;
    }

    /**
     * Focuses a column by its name in the current level; false when no such column is shown.
     */
    public boolean focusColumn(final String name) {
        // The first shown column with that exact name wins; focus is unchanged when none matches.
        for (int c = 0; c < shownColumns.size(); c++) {
            if (shownColumns.get(c).getName().equals(name)) {
                focusColumn = c;
                return true;
            }
        }
        return false;
    }

    public void setHighlight(final boolean highlight) {
        this.highlight = highlight;
    }

    /**
     * True when the field fills a cell of its own, so it can be marked there.
     */
    public boolean canHighlight(final FieldNode field) {
        // Matches by identity, so only the very node shown in a cell counts, not an equal copy.
        return cellNodes.contains(field);
    }

    public void highlightField(final FieldNode field) {
        selectField(field);
    }

    /**
     * Selects the row holding the field and focuses the column showing it (or the nearest cell
     * that contains it), turning to its page.
     */
    public void selectField(final FieldNode field) {
        for (int r = 0; r < shownRows.size(); r++) {
            final TableRow row = shownRows.get(r);
            // A row qualifies when it is the field itself or one of the field's ancestors; the
            // first such row wins.
            if (row.getNode() != field && !field.hasAncestor(row.getNode())) {
                continue;
            }
            for (int c = 0; c < shownColumns.size(); c++) {
                final FieldNode cell = shownColumns.get(c).findNode(row).orElse(null);
                // Focuses the first column whose cell is the field or contains it; if none does,
                // focusColumn keeps its old value.
                if (cell != null && (cell == field || field.hasAncestor(cell))) {
                    focusColumn = c;
                    break;
                }
            }
            final int pageSize = config.getSettings().getPageSize();
            // With a page size of 50, row 120 lies on page 120 / 50 = 2; showPage re-renders
            // before the item is selected.
            if (r / pageSize != page && shownRows.size() > pageSize) {
                showPage(r / pageSize);
            }
            // Items hold only the current page, so row 120 becomes item 20; when all rows fit on
            // one page the row index is the item index.
            final int index = shownRows.size() > pageSize ? r % pageSize : r;
            table.setSelection(index);
            if (focusColumn >= 0) {
                // Scrolls the focused cell into view, adding one when the Document column takes
                // index 0.
                table.showColumn(table.getColumn(focusColumn + (config.isShowDocuments() ? 1 : 0)));
            }
            return;
        }
    }

    public void showSearch() {
        config.getView().openSearch(false, false);
    }

    public void updateSearch() {
        // Only refreshes a search bar that is already open; it never opens one.
        if (config.getView().searchBar.isSearchOpen()) {
            config.getView().searchBar.reveal(true, false, false);
        }
    }

    public void refreshSearchView() {
        // The table is rebuilt before the view's search bar is updated.
        render();
        config.getView().updateSearchBar();
    }

    // --- editing

    /**
     * True while a cell is edited or the search text takes the keys, so commands such as
     * copying rows leave the keys to the text.
     */
    public boolean isEditing() {
        // A cell editor that was created and not yet closed also counts as editing.
        return editing || (cellEditor != null && !cellEditor.isDisposed());
    }

    public void setEditing(final boolean editing) {
        this.editing = editing;
        // Beginning another kind of editing discards an open cell edit without committing it.
        if (editing) {
            closeEditor();
        }
    }

    public void setEditable(final boolean editable) {
        // Turning editing off also makes perform, undo and redo do nothing.
        this.editable = editable;
        if (!editable) {
            closeEditor();
        }
    }

    public void setAutoRefresh(final boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public void setFocusListener(final FocusListener listener) {
        // Adds a listener next to the configured one; nothing is replaced.
        table.addFocusListener(listener);
    }

    public void addFilter(final RowFilter filter) {
        // The new filter only applies while config.isFilterActive() is true.
        filters.add(filter);
        render();
    }

    public List getFilters() {
        // The live list: changing it does not re-render until something else calls render.
        return filters;
    }

    public void clearFilters() {
        filters.clear();
        render();
    }

    /**
     * Opens an editor on the focused cell. A document or array cell is stepped into instead.
     */
    public void editFocusedCell() {
        final Optional<TableRow> row = getSelected();
        // An edit needs both a selected row and a focused column that is still shown.
        if (!row.isPresent() || focusColumn < 0 || focusColumn >= shownColumns.size()) {
            return;
        }
        final FieldNode node = getFocusedField();
        // Stepping into a document or array is not an edit, so it happens even when the table is
        // not editable.
        if (node instanceof DocumentGroup) {
            stepIntoCell();
            return;
        }
        if (!editable) {
            return;
        }
        // The first selected item, the same row that getSelected returned above.
        final TableItem item = table.getSelection()[0];
        final int column = focusColumn + (config.isShowDocuments() ? 1 : 0);
        final TableEditor tableEditor = new TableEditor(table);
        tableEditor.grabHorizontal = true;
        cellEditor = new Text(table, SWT.NONE);
        // Strings appear without quotes and other values in their written form, so the text can be
        // parsed back by setCellValue; a missing field starts empty and committing it adds the
        // field.
        cellEditor.setText(node == null ? "" : node.getValue() instanceof String ? (String) node.getValue() : writer.format(node.getValue()));
        cellEditor.selectAll();
        cellEditor.setFocus();
        tableEditor.setEditor(cellEditor, item, column);
        // Row and column are captured now, so the commit reaches this cell even if the focus moves
        // before it.
        final TableRow editedRow = row.get();
        final TableColumn editedColumn = shownColumns.get(focusColumn);
        // Enter and losing focus both commit; the first to arrive closes the editor, so the second
        // finds none and does nothing.
        cellEditor.addListener(SWT.DefaultSelection, e -> commitEdit(editedRow, editedColumn));
        cellEditor.addListener(SWT.FocusOut, e -> commitEdit(editedRow, editedColumn));
        cellEditor.addListener(SWT.KeyDown, e -> {
            // Escape closes without a commit; because closeEditor clears the field first, a
            // FocusOut arriving during disposal also finds nothing to commit.
            if (e.keyCode == SWT.ESC) {
                closeEditor();
            }
        });
    }

    private void commitEdit(final TableRow row, final TableColumn column) {
        if (cellEditor == null || cellEditor.isDisposed()) {
            return;
        }
        // The text is read before the widget is disposed, and the value is set only after closing,
        // since setting it re-renders the table.
        final String text = cellEditor.getText();
        closeEditor();
        setCellValue(row, column, text);
    }

    private void closeEditor() {
        if (cellEditor != null && !cellEditor.isDisposed()) {
            // The field is nulled before dispose so that listeners fired while disposing see no
            // open editor.
            final Text editor = cellEditor;
            cellEditor = null;
            editor.dispose();
        }
        cellEditor = null;
    }

    /**
     * Sets a cell from typed text, read as a shell value (plain words stay strings). An existing
     * field is changed in place; a missing one is added to the document it belongs to.
     */
    public void setCellValue(final TableRow row, final TableColumn column, final String text) {
        // Parsing runs first, so the type of the new value decides which of the three cases
        // applies.
        final BsonValue parsed = new QueryParser().parseCellValue(text);
        final Object value = DocumentConverter.toJavaValue(parsed);
        final FieldNode existing = column.findNode(row).orElse(null);
        final DiffLeaf record = row.getRecord();
        if (existing != null) {
            final FieldNode parent = existing.getParent();
            // A document or list value, or an old field that is itself a group, is swapped as a
            // whole node rather than given a new value; the parent is taken to be a DocumentGroup.
            if (value instanceof Document || value instanceof List || existing instanceof DocumentGroup) {
                final FieldNode replacement = DocumentConverter.toNode(existing.getName(), value);
                // After apply the owner is told about the replacement, and after undo about the
                // restored original.
                perform(new Edit(() -> ((DocumentGroup) parent).replaceChild(existing, replacement),
                        () -> ((DocumentGroup) parent).replaceChild(replacement, existing),
                        reverted -> fire(ChangeEvent.Kind.CHANGED, record, reverted ? existing : replacement)));
                return;
            }
            // The old value and type are captured before apply, so undo restores both; a string
            // that becomes a number therefore goes back to a string.
            final FieldType oldType = existing.getType();
            final Object oldValue = existing.getValue();
            final FieldType newType = DocumentConverter.typeOf(value);
            perform(new Edit(() -> {
                existing.setValue(value);
                existing.setType(newType);
            }, () -> {
                existing.setValue(oldValue);
                existing.setType(oldType);
            }, reverted -> fire(ChangeEvent.Kind.CHANGED, record, existing)));
            return;
        }
        final List<String> path = column.getPath();
        // The parent is found by walking every path part but the last: for the path address, city
        // it resolves address in the row node and adds city there; an empty path gives null.
        final FieldNode parent = path.isEmpty() ? null : TableColumn.resolve(row.getNode(), path.subList(0, path.size() - 1));
        // When that parent is missing or is not a document, only a warning is logged and nothing
        // changes.
        if (!(parent instanceof DiffDocument)) {
            Logger.warn("No document to add field '{}' to", column.getName());
            return;
        }
        final FieldNode added = DocumentConverter.toNode(path.get(path.size() - 1), value);
        perform(new Edit(() -> ((DocumentGroup) parent).addChild(added), () -> ((DocumentGroup) parent).removeChild(added),
                reverted -> fire(ChangeEvent.Kind.CHANGED, record, added)));
    }

    /**
     * Adds the field to every shown document that lacks it, as one undoable edit.
     */
    public void addField(final String name, final FieldType type) {
        // Three lists kept index-aligned: target document, node to add and the document it belongs
        // to.
        final List<DiffDocument> targets = new ArrayList<>();
        final List<FieldNode> added = new ArrayList<>();
        final List<DiffLeaf> records = new ArrayList<>();
        for (TableRow row : shownRows) {
            // Only rows whose node is a document that lacks the name are changed, on every page,
            // not just the one on screen.
            if (row.getNode() instanceof DiffDocument && row.getNode().getChild(name) == null) {
                targets.add((DiffDocument) row.getNode());
                // Nodes are created once, so undo removes, and redo re-adds, the very same node
                // objects.
                added.add(DocumentConverter.toNode(name, DocumentConverter.defaultValue(type)));
                records.add(row.getRecord());
            }
        }
        // When every shown document already has the field, no empty edit lands on the undo stack.
        if (targets.isEmpty()) {
            return;
        }
        perform(new Edit(() -> {
            for (int i = 0; i < targets.size(); i++) {
                targets.get(i).addChild(added.get(i));
            }
        }, () -> {
            for (int i = 0; i < targets.size(); i++) {
                targets.get(i).removeChild(added.get(i));
            }
        }, reverted -> {
            for (int i = 0; i < records.size(); i++) {
                fire(ChangeEvent.Kind.CHANGED, records.get(i), added.get(i));
            }
        }));
    }

    public void undo() {
        // canUndo also requires the table to be editable.
        if (!canUndo()) {
            return;
        }
        final Edit edit = undoStack.pop();
        // Reverting comes before the move to redoStack, so a revert that throws leaves the edit
        // off both stacks.
        edit.revert.run();
        redoStack.push(edit);
        afterEdit(edit, true);
    }

    public void redo() {
        if (!canRedo()) {
            return;
        }
        // Redo re-runs apply on the same edit, so the values, nodes and documents it captured are
        // reused.
        final Edit edit = redoStack.pop();
        edit.apply.run();
        undoStack.push(edit);
        afterEdit(edit, false);
    }

    public boolean canUndo() {
        return editable && !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return editable && !redoStack.isEmpty();
    }

    private void perform(final Edit edit) {
        // A table set not editable changes no document, whatever the command.
        if (!editable) {
            return;
        }
        edit.apply.run();
        undoStack.push(edit);
        // A new edit starts a new branch of history, so whatever had been undone can no longer be
        // redone.
        redoStack.clear();
        afterEdit(edit, false);
    }

    private void afterEdit(final Edit edit, final boolean reverted) {
        // The owner hears of the change before any refresh; with autoRefresh the whole view is
        // refreshed, otherwise only this table re-renders.
        edit.notifier.accept(reverted);
        if (autoRefresh) {
            config.getView().refreshView();
        } else {
            refreshTable();
        }
    }

    private void fire(final ChangeEvent.Kind kind, final DiffLeaf record, final FieldNode field) {
        // Every change goes to the owner through the config as one ChangeEvent.
        config.fireChange(new ChangeEvent(kind, record, field));
    }

    // --- clipboard

    /**
     * The selected rows as JSON: one document, or an array of several.
     */
    public void copyRows() {
        final List<String> texts = new ArrayList<>();
        // Follows the selection's order; document values become JSON and any other value is
        // written in the shell form.
        for (TableItem item : table.getSelection()) {
            final Object value = DocumentConverter.toValue(((TableRow) item.getData()).getNode());
            texts.add(value instanceof Document ? ((Document) value).toJson() : writer.format(value));
        }
        if (texts.isEmpty()) {
            return;
        }
        // One row is copied bare; two become [first,\nsecond], so pasting the text back gives one
        // document per row.
        final String text = texts.size() == 1 ? texts.get(0) : "[" + String.join(",\n", texts) + "]";
        // The clipboard holds system resources, so it is disposed in finally even when setting the
        // text fails.
        final Clipboard clipboard = new Clipboard(getDisplay());
        try {
            clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
        } finally {
            clipboard.dispose();
        }
    }

    /**
     * Adds the documents on the clipboard (one, or an array of them) as new rows. Only
     * at the top level, where rows are documents.
     */
    public void pasteRows() {
        // At a stepped level the rows are values inside documents, so only the top level accepts
        // pasted documents.
        if (model == null || !model.getQuery().getState().getSteps().isEmpty()) {
            return;
        }
        final Clipboard clipboard = new Clipboard(getDisplay());
        final String text;
        try {
            text = (String) clipboard.getContents(TextTransfer.getInstance());
        } finally {
            clipboard.dispose();
        }
        final List<DiffLeaf> pasted = readDocuments(text);
        if (pasted.isEmpty()) {
            return;
        }
        // The model's own list is captured, so apply and undo change it directly and afterEdit
        // shows the result.
        final List<DiffLeaf> documents = model.getDocuments();
        perform(new Edit(() -> documents.addAll(pasted), () -> documents.removeAll(pasted), reverted -> {
            for (DiffLeaf record : pasted) {
                // After the paste the owner hears ADDED for each document, and after an undo
                // REMOVED, with no field.
                fire(reverted ? ChangeEvent.Kind.REMOVED : ChangeEvent.Kind.ADDED, record, null);
            }
        }));
    }

    static List<DiffLeaf> readDocuments(final String text) {
        final List<DiffLeaf> documents = new ArrayList<>();
        try {
            final BsonValue value = new QueryParser().parseValue(text);
            // An array yields each element and any other value yields itself: [{a: 1}, 5, {b: 2}]
            // gives two documents, and the 5 is skipped.
            for (BsonValue element : value.isArray() ? value.asArray().getValues() : List.of(value)) {
                if (element.isDocument()) {
                    documents.add(DocumentConverter.toDiffLeaf(DocumentConverter.toBsonDocument(element.asDocument())));
                }
            }
        } catch (t3.utils.parse.ParseException ex) {
            // Text that does not parse is logged and gives an empty list, so pasteRows stops
            // without an edit.
            Logger.warn("Nothing pasted, the clipboard holds no documents: {}", ex.getMessage());
        }
        return documents;
    }

    // --- layout: steps and columns

    public boolean canStepIntoColumn() {
        if (focusColumn < 0 || focusColumn >= shownColumns.size()) {
            return false;
        }
        final TableColumn column = shownColumns.get(focusColumn);
        // True when at least one shown row holds a document or array in the focused column.
        return shownRows.stream().anyMatch(row -> column.findNode(row).filter(n -> n instanceof DocumentGroup).isPresent());
    }

    public boolean canStepIntoCell() {
        // Only the selected row's own cell is checked, unlike stepping into a whole column.
        return focusColumn >= 0 && getFocusedField() instanceof DocumentGroup;
    }

    public boolean canStepOut() {
        return model != null && !model.getQuery().getState().getSteps().isEmpty();
    }

    /**
     * Shows the values of the focused column as the rows: documents as rows, arrays as one row
     * per element.
     */
    public void stepIntoColumn() {
        if (canStepIntoColumn()) {
            // Index -1 means the step takes the column from every row, not from one cell.
            step(new DocsTableViewState.Step(shownColumns.get(focusColumn).getName(), -1));
        }
    }

    /**
     * Shows the value of the focused cell alone as the rows.
     */
    public void stepIntoCell() {
        if (canStepIntoCell()) {
            final TableRow row = (TableRow) getSelected().get();
            // The row's index from before search terms dropped rows, so the step still names the
            // same cell when matches change.
            step(new DocsTableViewState.Step(shownColumns.get(focusColumn).getName(), row.getIndex()));
        }
    }

    public void stepOut() {
        if (!canStepOut()) {
            return;
        }
        // Works on a copy, so the current query's state is not changed before the model applies
        // it.
        final DocsTableViewState state = model.getQuery().getState().copy();
        final String column = state.getSteps().get(state.getSteps().size() - 1).getColumn();
        state.popStep();
        applyState(state);
        // Refocuses the column just stepped out of; applyState reset focus to -1, and it stays
        // there if that column is not shown.
        focusColumn(column);
    }

    private void step(final DocsTableViewState.Step step) {
        // A copy again, so the step only exists in the query given to applyQuery.
        final DocsTableViewState state = model.getQuery().getState().copy();
        state.pushStep(step);
        applyState(state);
    }

    /**
     * Steps are kept for the shown documents only, not saved: other documents start at the top
     * level.
     */
    private void applyState(final DocsTableViewState state) {
        // The new level has other rows and columns, so the old page and focus would point at the
        // wrong cells.
        page = 0;
        focusColumn = -1;
        setModel(model.applyQuery(model.getQuery().withState(state)));
        // The view's state is updated but not saved, matching the rule that steps are not
        // persisted.
        config.getView().updateState(model);
        if (table.getItemCount() > 0) {
            // Selecting the first row lets keys and menu commands act at once at the new level.
            table.setSelection(0);
        }
    }

    public void hideColumn(final TableColumn column) {
        // Unlike steps, this changes the current state in place and is saved at once.
        model.getQuery().getState().setColumnHidden(column.getName(), true);
        saveLayout();
        render();
    }

    public void showAllColumns() {
        // The live hidden list is emptied, so all columns come back and the layout is saved.
        model.getQuery().getState().getHiddenColumns().clear();
        saveLayout();
        render();
    }

    /**
     * Back to the default layout: no hidden columns, no steps.
     */
    public void resetTable() {
        if (model == null) {
            return;
        }
        // Every step is popped and every hidden column cleared on a copy, then applied and saved,
        // unlike steps alone.
        final DocsTableViewState state = model.getQuery().getState().copy();
        while (!state.getSteps().isEmpty()) {
            state.popStep();
        }
        state.getHiddenColumns().clear();
        page = 0;
        focusColumn = -1;
        setModel(model.applyQuery(model.getQuery().withState(state)));
        saveLayout();
    }

    // --- keys and menu

    private void handleKey(final Event event) {
        // MOD1 is Ctrl on most platforms and Command on macOS.
        final boolean control = (event.stateMask & SWT.MOD1) != 0;
        if (control && (event.keyCode == 'f' || event.keyCode == 'F')) {
            config.getView().openSearch(false, false);
        } else if (event.keyCode == SWT.F3) {
            config.getView().nextMatch();
        } else if (control && event.keyCode == 'z') {
            // Shift with Ctrl+Z redoes, as Ctrl+Y does below.
            if ((event.stateMask & SWT.SHIFT) != 0) {
                redo();
            } else {
                undo();
            }
        } else if (control && event.keyCode == 'y') {
            redo();
        } else if (control && event.keyCode == 'c' && !isEditing()) {
            copyRows();
        } else if (control && event.keyCode == 'v' && !isEditing()) {
            pasteRows();
        } else if (event.keyCode == SWT.ARROW_LEFT && focusColumn > 0) {
            focusColumn--;
            // Clearing doit stops the table's own left and right key handling, so the arrows only
            // move the column focus.
            event.doit = false;
        } else if (event.keyCode == SWT.ARROW_RIGHT && focusColumn < shownColumns.size() - 1) {
            focusColumn++;
            event.doit = false;
        } else if (event.keyCode == SWT.F2 || event.keyCode == SWT.CR) {
            // F2 or Enter with no focused column starts on the first column.
            if (focusColumn < 0 && !shownColumns.isEmpty()) {
                focusColumn = 0;
            }
            editFocusedCell();
        }
    }

    private Menu createMenu() {
        final Menu menu = new Menu(table);
        // The shortcut after the tab is only shown in the label; the keys themselves are handled
        // in handleKey.
        final MenuItem editItem = item(menu, "Edit Cell\tF2", this::editFocusedCell);
        final MenuItem undoItem = item(menu, "Undo\tCtrl+Z", this::undo);
        final MenuItem redoItem = item(menu, "Redo\tCtrl+Y", this::redo);
        new MenuItem(menu, SWT.SEPARATOR);
        item(menu, "Copy Rows\tCtrl+C", this::copyRows);
        final MenuItem pasteItem = item(menu, "Paste Rows\tCtrl+V", this::pasteRows);
        new MenuItem(menu, SWT.SEPARATOR);
        final MenuItem intoColumnItem = item(menu, "Step Into Column", this::stepIntoColumn);
        final MenuItem intoCellItem = item(menu, "Step Into Cell", this::stepIntoCell);
        final MenuItem outItem = item(menu, "Step Out", this::stepOut);
        new MenuItem(menu, SWT.SEPARATOR);
        // Reads focusColumn when clicked; the Show listener disables the item while focus is out
        // of range.
        final MenuItem hideItem = item(menu, "Hide Column", () -> hideColumn(shownColumns.get(focusColumn)));
        item(menu, "Show All Columns", this::showAllColumns);
        item(menu, "Reset Layout", this::resetTable);
        new MenuItem(menu, SWT.SEPARATOR);
        // The view can add its own items after the last separator.
        config.getView().attachMenu(menu);
        // Enablement is worked out again each time the menu opens; copy, showing all columns and
        // reset are always enabled.
        menu.addListener(SWT.Show, e -> {
            editItem.setEnabled(editable && focusColumn >= 0 && getSelected().isPresent());
            undoItem.setEnabled(canUndo());
            redoItem.setEnabled(canRedo());
            pasteItem.setEnabled(editable);
            intoColumnItem.setEnabled(canStepIntoColumn());
            intoCellItem.setEnabled(canStepIntoCell());
            outItem.setEnabled(canStepOut());
            hideItem.setEnabled(focusColumn >= 0 && focusColumn < shownColumns.size());
        });
        return menu;
    }

    /**
     * Adds a push item that runs the action when chosen.
     */
    private static MenuItem item(final Menu menu, final String text, final Runnable action) {
        final MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> action.run());
        return item;
    }

    @Override
    public boolean setFocus() {
        // Focus goes to the table itself, which is where the key and focus listeners are attached.
        return table.setFocus();
    }
}
