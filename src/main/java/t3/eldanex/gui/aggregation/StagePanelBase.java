/*
 * Shows the documents of one run a page at a time and keeps them. readDocuments fills the fetched
 * list from the cursor only as far as the requested page needs, and hasMore looks at that list
 * and, when the owner allowed it, at the cursor. pageShown then attaches the context menu and
 * rewrites the status line. The owner sets duration, times, header, connection, cursor flag and
 * view mode before setDataSource, which shows the first page once. On dispose the view mode and
 * table state are saved, the cursor is closed and the greyed icons are freed.
 */
package t3.eldanex.gui.aggregation;

import com.mongodb.client.MongoCursor;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.docsview.DocsView;
import app.utils.docsview.StateStore;
import app.utils.docsview.ViewContext;
import app.utils.docsview.ViewMode;
import t3.utils.connman.ConnectionHandle;
import t3.utils.docsprefs.paging.DocsPage;
import t3.utils.docsview.results.ResultsDocsPanel;
import t3.utils.docsview.tableview.DocumentList;
import t3.utils.docsview.tableview.TableModel;
import t3.utils.gui.icons.SliderDotImages;
import t3.utils.gui.icons.SliderDotState;
import t3.utils.resultset.model.ResultSetModel;
import t3.utils.status.StatusInfo;
import t3.utils.swt.data.DataSource;

/**
 * The documents of one run, read from its cursor a page at a time. The first batch came with the
 * run; later pages are read from the cursor when they are first shown and kept, so paging back
 * reads nothing again. The cursor is closed with the panel.
 */
class StagePanelBase extends ResultsDocsPanel {

    /**
     * 24-hour hours, minutes and seconds of the run's start, as shown in the status line.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    protected final ViewContext viewContext = ViewContext.AGGREGATION;
    protected final StageController controller;
    protected final Runnable callback;
    protected final ToolItem runItem;

    /**
     * The buffer behind every page: it starts with the first batch and only grows. A null rows
     * model starts it empty.
     */
    private final List<Document> fetched;
    /**
     * May be null; then only the first batch is ever shown.
     */
    private final MongoCursor cursor;
    /**
     * Source of the "count" shown as "of N"; null leaves the total out.
     */
    private final ResultSetModel totals;
    private final StateStore sessionStore;
    private final RunTimes times = new RunTimes();
    /**
     * Greyed copies made on first use, one per state, and disposed with the panel.
     */
    private final Map<SliderDotState, Image> disabledImages = new EnumMap<>(SliderDotState.class);
    private Duration duration;
    private String header = "";
    private String connectionName;
    /**
     * Only while this is set does hasMore ask the cursor for further documents.
     */
    private boolean hasCursor;
    private DataSource dataSource;
    /**
     * Makes setDataSource show the first page only once, however often it is called.
     */
    private boolean built;
    private Menu contextMenu;

    StagePanelBase(Composite parent, ResultSetModel rows, ResultSetModel totals, MongoCursor cursor, StateStore sessionStore,
            StageController controller, Runnable callback, DocsPage page, int rowLimit) {
        super(parent, ViewContext.AGGREGATION, page, rowLimit);
        // A new list, so documents read later from the cursor can be added to it.
        this.fetched = new ArrayList<>(rows == null ? List.of() : rows.getDocuments());
        this.totals = totals;
        this.cursor = cursor;
        this.sessionStore = sessionStore;
        this.controller = controller;
        this.callback = callback;

        // Index 0 puts Run Again before the paging items of the bar.
        runItem = new ToolItem(pagingBar, SWT.PUSH, 0);
        runItem.setText("Run Again");
        runItem.setToolTipText("Run again");
        runItem.addListener(SWT.Selection, e -> onRefresh());
        updateImages(true);

        Menu menu = new Menu(this);
        // The items are rebuilt on each show, so Previous and Next take the enabled state that the
        // tool bar has at that moment.
        menu.addListener(SWT.Show, e -> {
            for (MenuItem item : menu.getItems()) {
                item.dispose();
            }
            fillContextMenu(menu, getDocsView());
        });
        getDocsView().attachMenu(menu);
        // Kept so pageShown can attach it to controls the table builds later.
        contextMenu = menu;

        // saveLayout runs before the cursor is closed, while dataSource and header still give the
        // source name.
        addDisposeListener(e -> {
            saveLayout();
            if (cursor != null) {
                cursor.close();
            }
            disabledImages.values().forEach(Image::dispose);
        });
    }

    /**
     * The first page is shown once the owner has set what the status line tells.
     */
    private void showFirstPage() {
        if (!built) {
            built = true;
            showPage(page);
        }
    }

    @Override
    protected List<Document> readDocuments(int offset, int limit) {
        // Reads only until the buffer covers the requested page. Example: offset 100, limit 50 and
        // 120 buffered reads up to 30 more.
        while (fetched.size() < offset + limit && cursor != null && cursor.hasNext()) {
            fetched.add((Document) cursor.next());
        }
        // A page past the end, for example offset 100 with 90 buffered, gives an empty list.
        if (offset >= fetched.size()) {
            return List.of();
        }
        // A view of the buffer. With 130 buffered, offset 100 and limit 50 give documents 100 to
        // 129.
        return fetched.subList(offset, Math.min(fetched.size(), offset + limit));
    }

    @Override
    protected boolean hasMore(int end) {
        // True while buffered documents lie past end, or while the cursor is allowed and has more.
        return end < fetched.size() || (hasCursor && cursor != null && cursor.hasNext());
    }

    @Override
    protected String getSourceName() {
        // The header stands in until the owner sets a data source.
        return dataSource == null ? header : dataSource.getName();
    }

    @Override
    protected void pageShown(int offset, int count) {
        // The table is built with its first documents; the menu goes on every control of the view.
        setMenu(getDocsView(), contextMenu);
        // The status line is rebuilt after each page because offset and count change.
        setStatus(createStatus().getText());
        statusLabel.getParent().layout(true, true);
    }

    /**
     * Recurses through the whole control tree and leaves alone any control that already has a
     * menu.
     */
    private static void setMenu(Control control, Menu menu) {
        if (control.getMenu() == null) {
            control.setMenu(menu);
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                setMenu(child, menu);
            }
        }
    }

    /**
     * Which documents are shown, of how many, and how long the run took.
     */
    protected StatusInfo createStatus() {
        int offset = page.getOffset(rowLimit);
        // Example: rowLimit 50, offset 100 and 130 buffered give 30; with 90 buffered max gives 0,
        // so the status says "No documents".
        int count = Math.min(rowLimit, Math.max(0, fetched.size() - offset));
        // -1 marks an unknown total and suppresses the "of" part.
        long total = totals == null ? -1 : totals.getLong("count");
        StringBuilder text = new StringBuilder();
        if (count == 0) {
            text.append("No documents");
        }
        else {
            // One-based for the user: offset 100 and count 30 read "Documents 101 to 130".
            text.append("Documents ").append(offset + 1).append(" to ").append(offset + count);
            if (total >= 0) {
                text.append(" of ").append(total);
            }
        }
        if (duration != null) {
            // Example: 1234 ms read "ran in 1.23 s", formatted in the default locale.
            text.append(String.format(" - ran in %.2f s", duration.toMillis() / 1000.0));
        }
        if (times.getStart() != null) {
            text.append(" at ").append(TIME.format(times.getStart()));
        }
        if (connectionName != null) {
            text.append(" on ").append(connectionName);
        }
        return new StatusInfo(this, text.toString());
    }

    /**
     * The base items: run again and move between pages.
     */
    protected void fillContextMenu(Menu contextMenu, DocsView dv) {
        MenuItem refresh = new MenuItem(contextMenu, SWT.PUSH);
        refresh.setText("Run Again");
        refresh.addListener(SWT.Selection, e -> onRefresh());
        MenuItem previous = new MenuItem(contextMenu, SWT.PUSH);
        previous.setText("Previous Page");
        // Mirrors the tool bar item, so the menu cannot page where the bar cannot.
        previous.setEnabled(previousItem.getEnabled());
        previous.addListener(SWT.Selection, e -> showPage(page.previous()));
        MenuItem next = new MenuItem(contextMenu, SWT.PUSH);
        next.setText("Next Page");
        next.setEnabled(nextItem.getEnabled());
        next.addListener(SWT.Selection, e -> showPage(page.next()));
    }

    /**
     * The tool bar's icons: the usual ones while enabled, greyed ones while not.
     */
    public void updateImages(boolean enabled) {
        // Only the Run icon depends on the enabled state here.
        runItem.setImage((Image) imageProvider(enabled).apply(SliderDotState.Run));
    }

    protected Function imageProvider(boolean enabled) {
        // Enabled icons come straight from SliderDotImages and are not disposed here; greyed ones
        // are built once from them and cached.
        return state -> enabled ? SliderDotImages.getImage((SliderDotState) state)
                : disabledImages.computeIfAbsent((SliderDotState) state,
                        key -> new Image(getDisplay(), SliderDotImages.getImage(key), SWT.IMAGE_GRAY));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The icons follow the panel's enabled state, so a disabled panel shows greyed ones.
        super.setEnabled(enabled);
        updateImages(enabled);
    }

    public void onRefresh() {
        // Without a callback, Run Again does nothing.
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Keeps the table layout of these documents for the next results of the same source.
     */
    private void saveLayout() {
        // The controller keeps the mode, so the next results panel can be handed it through
        // setLayoutState.
        controller.setLayoutState(getViewMode());
        if (sessionStore != null) {
            // The table state is stored under the aggregation context for an empty list named by
            // the source name, so results of the same source find it again.
            sessionStore.save(viewContext, TableModel.ofSource(new DocumentList(getSourceName(), List.of())), getDocsView().getState());
        }
    }

    private ViewMode getViewMode() {
        // Tree is checked first, then JSON; anything else counts as table.
        return isTreeViewSelected() ? ViewMode.TREE : isJsonViewSelected() ? ViewMode.JSON : ViewMode.TABLE;
    }

    void setDuration(Duration duration) {
        this.duration = duration;
    }

    RunTimes getTimes() {
        return times;
    }

    void setHeader(String header) {
        this.header = header;
    }

    void setConnection(ConnectionHandle connection) {
        connectionName = connection == null ? null : connection.getConnectionInfo().getDisplayName();
    }

    /**
     * The view mode of the last results, so a rerun shows its documents the same way.
     */
    void setLayoutState(ViewMode mode) {
        // A null mode keeps the current view.
        if (mode != null) {
            setViewMode(mode);
        }
    }

    void setHasCursor(boolean hasCursor) {
        this.hasCursor = hasCursor;
    }

    /**
     * The last value the owner sets: the first page is shown from here on.
     */
    void setDataSource(DataSource dataSource) {
        // The data source is set first, so the first page and its status already use its name.
        this.dataSource = dataSource;
        showFirstPage();
    }

    /**
     * When a run started and ended.
     */
    static class RunTimes {
        private LocalDateTime start;
        private LocalDateTime end;

        LocalDateTime getStart() {
            return start;
        }

        void setStart(LocalDateTime start) {
            this.start = start;
        }

        void setEnd(LocalDateTime end) {
            this.end = end;
        }
    }
}
