/*
 * Builds the task-monitor tab: a toolbar row, a hidden options row, the operations table and a
 * status link, then starts refreshing at once. start puts a RefreshTask on a daemon Timer, and
 * each refresh reads currentOp, merges the result with the previous records and hands the new list
 * to the viewer. The timer, paused and filter fields are the state shared by the toolbar, menu and
 * timer: refresh does nothing while paused, and the filter decides both which new entries are kept
 * and which old ones survive. updateState keeps the buttons and status line in step after every
 * change.
 */
package t3.eldanex.gui.taskmonitor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoException;

import t3.utils.actions.model.QueuedAction;
import t3.utils.bson.DocumentConverter;
import t3.utils.bson.FieldTextWriter;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.ConnectionManager;
import t3.utils.document.ColorProvider;
import t3.utils.document.DocumentGroup;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldNode;
import t3.utils.swt.GridDataBuilder;
import t3.utils.tabs.TabContainer;
import t3.utils.tabs.TabPanel;

/**
 * The server's current operations on one connection, read with currentOp ($all, so idle
 * connections show too) every few seconds. Each entry is a SessionRecord; an entry that is gone
 * from the server stays, grey and marked expired, until it is older than the expiry time. The
 * connection, interval and expiry are kept in the tab's preferences, so a restored tab watches
 * the same server the same way.
 */
public class TaskMonitorPanel extends TabPanel {

    /**
     * Keys into the tab's preferences map; CONNECTION_ID holds a UUID as text, written by
     * getConnection.
     */
    static final String CONNECTION_ID = "connectionId";
    static final String INTERVAL = "interval";
    static final String EXPIRY = "expiry";
    /**
     * Seconds used when a preference is missing or is not a number.
     */
    static final int DEFAULT_INTERVAL = 5;
    static final int DEFAULT_EXPIRY = 10;
    /** Typing in the filter field applies the filter once the typing pauses this long. */
    static final int FILTER_DELAY_MILLIS = 500;

    /** The currentOp fields shown as columns, in order. */
    static final String[] COLUMNS = {"opid", "active", "expired", "desc", "client", "connectionId", "threadId",
            "secs_running", "command"};

    /**
     * Relaxed, indented JSON, shared by the details dialog and the export so both show a record
     * the same way.
     */
    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED)
            .indent(true).build();

    /**
     * The tab whose preferences hold the connection id, interval and expiry read and written here.
     */
    final TaskMonitorTab tab;
    final Text filterField;
    final Text intervalField;
    final Text expiryField;
    final TableViewer viewer;
    private final Button startButton;
    private final Button stopButton;
    private final Button pauseButton;
    private final Button resumeButton;
    private final Button filterButton;
    private final Composite optionsBar;
    private final Link status;
    /**
     * Used only to check the typed interval and expiry texts.
     */
    private final TimeFilter timeFilter = new TimeFilter(this);
    /**
     * Kept as one instance so every timerExec call from the filter field, and cancelEdit's
     * timerExec(-1), refers to the same queued runnable; a new lambda per keystroke would queue a
     * separate run each time.
     */
    private final Runnable pendingFilter = this::applyTypedFilter;

    /**
     * The rows on screen; refresh replaces it with a new list, while reset, toggleFilter and
     * setFilter change or swap it between refreshes.
     */
    List<SessionRecord> records = new ArrayList<>();
    private ConnectionHandle connection;
    /**
     * Null means stopped; start, stop, apply and updateState all test it.
     */
    private Timer timer;
    /**
     * Has an effect only while the timer runs, because refresh returns early when it is set.
     */
    private boolean paused;
    private boolean filterEnabled = true;
    /**
     * Stored trimmed; empty means every record matches.
     */
    private String filterText = "";
    /**
     * Null until the first successful read, so the status leaves out the last-read time until
     * then.
     */
    private LocalTime lastRefresh;

    /**
     * Widgets are built top to bottom, toolbar, options row, table, status, and start() runs last,
     * so the first read happens right after the tab opens.
     */
    public TaskMonitorPanel(TaskMonitorTab tab, TabContainer container) {
        super(container);
        this.tab = tab;
        setLayout(new GridLayout());

        Composite bar = new Composite(this, SWT.NONE);
        bar.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        RowLayout barLayout = new RowLayout();
        barLayout.center = true;
        bar.setLayout(barLayout);
        startButton = button(bar, "Start", SWT.PUSH, new StartListener(this));
        stopButton = button(bar, "Stop", SWT.PUSH, new StopListener(this));
        pauseButton = button(bar, "Pause", SWT.PUSH, new PauseListener(this));
        resumeButton = button(bar, "Resume", SWT.PUSH, new ResumeListener(this));
        button(bar, "Refresh", SWT.PUSH, new RefreshListener(this));
        button(bar, "Reload", SWT.PUSH, new ReloadListener(this));
        new Label(bar, SWT.NONE).setText("Filter:");
        filterField = new Text(bar, SWT.BORDER | SWT.SEARCH);
        filterField.setLayoutData(new RowData(160, SWT.DEFAULT));
        filterField.setMessage("text in any field");
        // Each keystroke queues the same runnable again, so the filter is applied only after the
        // delay passes with no further typing.
        filterField.addModifyListener(e -> getDisplay().timerExec(FILTER_DELAY_MILLIS, pendingFilter));
        filterField.addFocusListener(new CommitOnFocusLost(this));
        // A click rebuilds the list from the server, so records hidden by the filter come back.
        filterButton = button(bar, "Filter", SWT.CHECK, new ResetAndRefreshListener(this));
        // Starts checked because filterEnabled starts true.
        filterButton.setSelection(filterEnabled);
        button(bar, "Details", SWT.PUSH, new ShowDetailsListener(this));
        button(bar, "Export...", SWT.PUSH, new ExportListener(this));
        button(bar, "Clear", SWT.PUSH, new ClearListener(this));
        button(bar, "Options", SWT.PUSH, new OptionsListener(this));
        button(bar, "Close", SWT.PUSH, new CloseListener(this));

        // Must be assigned before the optionField calls below, which add their fields to it.
        optionsBar = new Composite(this, SWT.NONE);
        optionsBar.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        // Reuses the toolbar's RowLayout object, so both rows share its centring.
        optionsBar.setLayout(barLayout);
        new Label(optionsBar, SWT.NONE).setText("Refresh every");
        // Shows the stored value with its unit, e.g. "5 sec" for the default interval.
        intervalField = optionField(intervalSeconds());
        new Label(optionsBar, SWT.NONE).setText("Keep ended operations for");
        expiryField = optionField(expirySeconds());
        button(optionsBar, "Apply", SWT.PUSH, new ApplyListener(this));
        // Starts hidden; setOptionsVisible also excludes the row from the grid so it leaves no
        // gap.
        setOptionsVisible(false);

        viewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
        viewer.getTable().setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);
        // ArrayContentProvider turns each element of the list given to setInput into one row.
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        for (String field : COLUMNS) {
            TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
            column.getColumn().setText(field);
            // Widths in pixels: 420 for command, 130 for client, 90 for every other column.
            column.getColumn().setWidth(field.equals("command") ? 420 : field.equals("client") ? 130 : 90);
            column.setLabelProvider(new FieldLabelProvider(field));
        }
        Menu menu = new Menu(viewer.getTable());
        menuItem(menu, "Show Details", SWT.PUSH, new ShowDetailsListener(this));
        menuItem(menu, "Refresh", SWT.PUSH, new SuperRefreshListener(this));
        MenuItem filterItem = menuItem(menu, "Filter", SWT.CHECK, new ToggleListener(this));
        // Synced each time the menu opens, because the toolbar checkbox path also changes
        // filterEnabled.
        menu.addListener(SWT.Show, e -> filterItem.setSelection(filterEnabled));
        viewer.getTable().setMenu(menu);
        viewer.setInput(records);

        status = new Link(this, SWT.NONE);
        status.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        // setStatus always appends a link, so clicking the status line runs refresh through this
        // action.
        QueuedAction refreshAction = this::refresh;
        status.addSelectionListener(new ActionDispatchListener(refreshAction));

        // Cancelling on dispose stops the timer's refreshes when the tab closes.
        addDisposeListener(e -> {
            if (timer != null) timer.cancel();
        });
        // getConnection may pick a connection here and store its id before the first refresh.
        ConnectionHandle handle = getConnection();
        container.setTitle(handle != null ? "Task Monitor: " + handle.getConnectionInfo().getName() : "Task Monitor");
        start();
    }

    private static Button button(Composite parent, String text, int style, SelectionListener listener) {
        Button button = new Button(parent, style);
        button.setText(text);
        button.addSelectionListener(listener);
        return button;
    }

    private static MenuItem menuItem(Menu menu, String text, int style, SelectionListener listener) {
        MenuItem item = new MenuItem(menu, style);
        item.setText(text);
        item.addSelectionListener(listener);
        return item;
    }

    /**
     * Adds a seconds field to the options row, filled with the given value and the " sec" unit.
     */
    private Text optionField(int seconds) {
        Text field = new Text(optionsBar, SWT.BORDER);
        field.setLayoutData(new RowData(70, SWT.DEFAULT));
        field.setText(seconds + " sec");
        // Text that TimeFilter refuses shows red while it is typed.
        field.addModifyListener(e -> field.setForeground(timeFilter.isValid(field.getText().trim())
                ? null : getDisplay().getSystemColor(SWT.COLOR_RED)));
        return field;
    }

    /**
     * A table column showing one field of the records; expired records in their grey.
     */
    private static final class FieldLabelProvider extends ColumnLabelProvider {
        /**
         * The currentOp field name read from each record's document.
         */
        final String field;

        FieldLabelProvider(String field) {
            this.field = field;
        }

        @Override
        public String getText(Object element) {
            // Returns an empty cell when the record has no such field, as when an operation lacks
            // a client.
            FieldNode node = ((SessionRecord) element).document.getChild(field);
            if (node == null) return "";
            // Nested groups are written out as text by FieldTextWriter; any other value goes
            // through String.valueOf, so a null value shows as "null".
            return node instanceof DocumentGroup ? new FieldTextWriter().write(node) : String.valueOf(node.getValue());
        }

        @Override
        public Color getForeground(Object element) {
            // SessionRecord.markExpired stores the colour itself under ColorProvider.class.
            Object color = ((SessionRecord) element).document.getAttachment(ColorProvider.class).orElse(null);
            // Anything other than a Color gives null, the table's default colour.
            return color instanceof Color ? (Color) color : null;
        }
    }

    /**
     * intValue truncates, so 5.0 gives 5 and 7.9 gives 7; a missing value or a string gives the
     * fallback.
     */
    private static int number(Object value, int fallback) {
        // Restored preferences come back from JSON as doubles.
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    int intervalSeconds() {
        return number(tab.getPreferences().get(INTERVAL), DEFAULT_INTERVAL);
    }

    int expirySeconds() {
        return number(tab.getPreferences().get(EXPIRY), DEFAULT_EXPIRY);
    }

    /**
     * The tab's connection, opened when needed. A tab opened without one watches the first open
     * MongoDB connection and keeps it. Null when there is none.
     */
    ConnectionHandle getConnection() {
        // Once found, the handle is cached for the life of the panel and never looked up again.
        if (connection != null) return connection;
        ConnectionManager manager = ConnectionManager.getInstance();
        Object id = tab.getPreferences().get(CONNECTION_ID);
        if (id != null) {
            // toString accepts the id whatever type it was stored as; text that is not a UUID
            // makes UUID.fromString throw IllegalArgumentException.
            connection = manager.getConnection(UUID.fromString(id.toString()), true);
        } else {
            // Takes the first non-SQL handle in the manager's order and stores its id, so later
            // calls and a restored tab stay on it.
            for (ConnectionHandle handle : manager.getConnections()) {
                if (!handle.getConnectionInfo().isSql()) {
                    connection = handle;
                    tab.getPreferences().put(CONNECTION_ID, handle.getId().toString());
                    break;
                }
            }
        }
        // Still null when nothing was found, so the next call searches again.
        return connection;
    }

    /**
     * Does nothing while a timer exists, so the toolbar and the constructor cannot start two
     * timers.
     */
    public void start() {
        if (timer != null) return;
        paused = false;
        timer = new Timer("Task monitor refresh", true);
        // First run at once, then every interval; Math.max keeps the period at least one second,
        // e.g. 5 gives 5000 ms and 0 gives 1000 ms.
        timer.schedule(new RefreshTask(this), 0, Math.max(1, intervalSeconds()) * 1000L);
        updateState();
    }

    /**
     * The null check lets stop run when already stopped; clearing paused disables Resume.
     */
    public void stop() {
        if (timer != null) timer.cancel();
        timer = null;
        paused = false;
        updateState();
    }

    /**
     * The timer keeps running, but its refreshes change nothing until resumed.
     */
    public void pause() {
        // Pause is enabled only while the timer runs, so this normally follows start.
        paused = true;
        updateState();
    }

    public void resume() {
        // Cleared before calling refresh, which would otherwise return at once.
        paused = false;
        updateState();
        // Reads immediately instead of waiting for the next timer tick.
        refresh();
    }

    boolean isRunning() {
        return timer != null;
    }

    /**
     * Reads the current operations and merges them into the list; does nothing while paused.
     */
    public void refresh() {
        // A timer tick or a link click can arrive after the tab has closed.
        if (isDisposed() || paused) return;
        ConnectionHandle handle = getConnection();
        if (handle == null) {
            setStatus("No open MongoDB connection: connect to one, then refresh.", true);
            return;
        }
        List<Document> entries;
        try {
            // currentOp runs on the admin database; the operations come back in the reply's
            // "inprog" array.
            entries = handle.getDatabase("admin").runCommand(new Document("currentOp", 1).append("$all", true))
                    .getList("inprog", Document.class);
        } catch (MongoException | IllegalStateException e) {
            Logger.warn("Cannot read the current operations of {}: {}", handle.getConnectionInfo().getDisplayName(), e.getMessage());
            setStatus("Cannot read the current operations: " + e.getMessage(), true);
            return;
        }
        // current holds every entry read, used to tell which old records are gone; shown holds
        // only those that pass the filter.
        List<SessionRecord> current = new ArrayList<>();
        List<SessionRecord> shown = new ArrayList<>();
        for (Document entry : entries) {
            SessionRecord record = new SessionRecord(toDocumentNode(entry));
            current.add(record);
            if (matches(record)) shown.add(record);
        }
        int expiry = expirySeconds();
        for (SessionRecord old : records) {
            // An old record stays, marked expired, only if the server no longer lists it by
            // SessionRecord's equality, it still passes the filter and it is not older than the
            // expiry; with expiry 10, a record older than 10 seconds is dropped.
            if (!current.contains(old) && matches(old) && !old.isOlderThan(expiry)) {
                old.markExpired();
                shown.add(old);
            }
        }
        // A new list object, so it must be given to the viewer again.
        records = shown;
        viewer.setInput(records);
        lastRefresh = LocalTime.now();
        updateState();
    }

    /**
     * Forgets the records, the expired ones too, so the next refresh starts over.
     */
    public void reset() {
        // Leaves the viewer alone; clear also hands it the new empty list.
        records = new ArrayList<>();
    }

    public void clear() {
        reset();
        viewer.setInput(records);
        setStatus("Cleared; the next refresh fills the list again.", false);
    }

    boolean matches(SessionRecord record) {
        // Disabled filter or empty text lets every record through; otherwise the document must
        // contain the text, with false passed as containsText's second argument.
        return !filterEnabled || filterText.isEmpty() || record.document.containsText(filterText, false);
    }

    /**
     * Turns the filter on or off; records it now hides go at once, others come back at the next
     * refresh.
     */
    public void toggleFilter() {
        // Turning the filter off removes nothing, because matches is then true for every record.
        filterEnabled = !filterEnabled;
        filterButton.setSelection(filterEnabled);
        records.removeIf(record -> !matches(record));
        viewer.setInput(records);
    }

    /**
     * Drops the filter text typed but not applied yet, which would otherwise be applied later.
     */
    public void cancelEdit() {
        // A negative delay removes the queued run of this same runnable.
        getDisplay().timerExec(-1, pendingFilter);
    }

    private void applyTypedFilter() {
        // Runs on the UI thread after the delay, when the tab may already be closed.
        if (!isDisposed()) setFilter(filterField.getText());
    }

    public void setFilter(String text) {
        // Null becomes "" and " find " becomes "find".
        filterText = text == null ? "" : text.trim();
        records.removeIf(record -> !matches(record));
        // The new read brings back entries that match the new text.
        refresh();
    }

    public void showDetails() {
        // Only the first selected row is shown; null when nothing is selected.
        SessionRecord record = (SessionRecord) viewer.getStructuredSelection().getFirstElement();
        if (record == null) {
            setStatus("Select an operation to see its details.", true);
            return;
        }
        // A separate resizable shell over the panel's shell, opened without blocking.
        Shell dialog = new Shell(getShell(), SWT.DIALOG_TRIM | SWT.RESIZE);
        dialog.setText("Operation " + record.document.getKey());
        dialog.setLayout(new FillLayout());
        Text text = new Text(dialog, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
        // The whole record is written as indented relaxed JSON.
        text.setText(DocumentConverter.toDocument(record.document).toJson(JSON));
        dialog.setSize(560, 440);
        dialog.open();
    }

    public void export() {
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setText("Export Operations");
        dialog.setFilterExtensions(new String[] {"*.json"});
        dialog.setFileName("current-operations.json");
        dialog.setOverwrite(true);
        // Null when the dialog is cancelled, so nothing is written.
        String file = dialog.open();
        // setOverwrite asks before an existing file is replaced.
        if (file != null) exportTo(Path.of(file));
    }

    /**
     * Writes the listed records as a JSON array, one document per operation.
     */
    void exportTo(Path file) {
        // Two records give "[\n{...},\n{...}\n]\n"; no records give "[\n]\n".
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < records.size(); i++) {
            json.append(i == 0 ? "\n" : ",\n").append(DocumentConverter.toDocument(records.get(i).document).toJson(JSON));
        }
        json.append("\n]\n");
        try {
            // Creates the file or truncates an existing one.
            Files.writeString(file, json);
            setStatus("Exported " + records.size() + " operations to " + file, false);
        } catch (IOException e) {
            // The failure is logged and shown in a dialog; the status line keeps its previous
            // text.
            Logger.error(e, "Cannot export the operations to {}", file);
            MessageDialog.openError(getShell(), "Export Failed", "Cannot write " + file + ":\n" + e.getMessage());
        }
    }

    public void showOptions() {
        // Each click flips the options row between shown and hidden.
        setOptionsVisible(!optionsBar.getVisible());
    }

    private void setOptionsVisible(boolean visible) {
        optionsBar.setVisible(visible);
        ((GridData) optionsBar.getLayoutData()).exclude = !visible;
        // The full layout pass lets the table take or give up the row's space.
        layout(true, true);
    }

    /**
     * Takes the interval and expiry typed in the options, e.g. "30" or "30 sec"; text TimeFilter
     * refuses changes nothing. A running monitor uses the new interval at once.
     */
    public void apply() {
        String interval = intervalField.getText().trim();
        String expiry = expiryField.getText().trim();
        // Both texts are checked before either is stored, so one bad value stores neither.
        if (!timeFilter.isValid(interval) || !timeFilter.isValid(expiry)) {
            setStatus("Refused: give the seconds as a whole number, e.g. 30 or 30 sec.", true);
            return;
        }
        // Stored as Integer; number() reads both these and the doubles of a restored tab.
        tab.getPreferences().put(INTERVAL, seconds(interval));
        tab.getPreferences().put(EXPIRY, seconds(expiry));
        if (timer != null) {
            // stop and start both clear paused, so the flag is saved and put back after the
            // restart.
            boolean wasPaused = paused;
            stop();
            // The restart gives the timer the new period; a stopped monitor just keeps the values
            // for its next start.
            start();
            paused = wasPaused;
        }
        updateState();
    }

    private static int seconds(String text) {
        // Strips the unit: "30 sec" gives 30, "30" gives 30; it relies on apply having validated
        // the text, since parseInt throws otherwise.
        return Integer.parseInt(text.endsWith(" sec") ? text.substring(0, text.length() - 4).trim() : text);
    }

    private void updateState() {
        // Called from timer-driven refreshes too, which can come after disposal.
        if (isDisposed()) return;
        // Start only when stopped, Stop and Pause only when running and not paused, Resume only
        // when paused.
        startButton.setEnabled(timer == null);
        stopButton.setEnabled(timer != null);
        pauseButton.setEnabled(timer != null && !paused);
        resumeButton.setEnabled(paused);
        String state = timer == null ? "stopped" : paused ? "paused" : "refreshing every " + intervalSeconds() + " sec";
        // E.g. "3 operations; stopped." before any read, later with ", last read HH:mm:ss"
        // inserted.
        setStatus(records.size() + " operations" + (lastRefresh == null ? ""
                : ", last read " + lastRefresh.format(DateTimeFormatter.ofPattern("HH:mm:ss"))) + "; " + state + ".", false);
    }

    private void setStatus(String text, boolean error) {
        // The link markup is appended every time, so the Refresh now link is always present.
        status.setText(text + "  <a>Refresh now</a>");
        // Red for errors; null restores the default colour.
        status.setForeground(error ? getDisplay().getSystemColor(SWT.COLOR_RED) : null);
        // Lays out again because the new text can be longer or shorter.
        layout(true);
    }

    /**
     * One currentOp entry as a field tree keyed by its opid.
     */
    static DocumentNode toDocumentNode(Document entry) {
        // The node's key is the opid as text; an entry without one gets "null".
        DocumentNode node = new DocumentNode(String.valueOf(entry.get("opid")), "opid");
        // Every field, opid included, becomes a child in the entry's order.
        for (Map.Entry<String, Object> field : entry.entrySet()) {
            node.addChild(DocumentConverter.toNode(field.getKey(), field.getValue()));
        }
        return node;
    }
}
