package t3.eldanex.gui.aggregation;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonParseException;
import org.bson.json.JsonWriterSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.pmw.tinylog.Logger;

import app.utils.docsview.ViewMode;
import t3.library.QueryStore;
import t3.library.QueryTarget;
import t3.utils.NamedThread;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.ConnectionManager;
import t3.utils.gui.TabId;
import t3.utils.persist.ChangeListeners;
import t3.utils.persist.Persistable;
import t3.utils.resultset.model.ResultSetModel;
import t3.utils.swt.SwtUtil;

/**
 * The aggregation editor's pipeline and what is done with it: stages are added, edited, enabled,
 * removed and selected here, and the pipeline is run through the MongoDB driver up to a stage or
 * as a whole. Each run feeds an output panel: first the placeholder while the server works, then
 * the results, or the error.
 */
public class StageController {

    /** Operators offered for a new stage. */
    static final String DEFAULT_OPERATOR = "$match";
    static final String DEFAULT_SPECIFICATION = "{ }";
    /** Runs in the history menu. */
    static final int HISTORY_SIZE = 10;

    /** The section of the editor shown in front; the results tab shows only the results. */
    TabId tab = TabId.STAGES_TAB;

    final StageEditor editor;
    private final List<StageEntry> stages = new ArrayList<>();
    private int selectedIndex = -1;

    private UUID connectionId;
    private ConnectionHandle connection;
    final String database;
    final String collection;

    StageResultsPanel inputPanel;
    StageResultsPanel outputPanel;

    private final AggregationOptions options = new AggregationOptions(this);
    private final Map<StageOutputPanel, String> messages = new HashMap<>();
    /** A newer run or a cancel of a panel makes the results of its older runs stale. */
    private final Map<StageOutputPanel, Integer> runNumbers = new HashMap<>();
    /** The stage of the last run, or null when the whole pipeline ran. */
    private StageEntry lastRunStage;
    private boolean hasRun;
    private boolean modified;
    /** Counts the changes to the pipeline, so a run can tell whether it ran the pipeline shown. */
    private int changes;
    private String queryName;
    private final LinkedList<QueryRef> history = new LinkedList<>();
    private ViewMode layoutState;

    private final Consumer<Persistable> stageListener = stage -> stageChanged();

    StageController(StageEditor editor, UUID connectionId, String database, String collection) {
        this.editor = editor;
        this.connectionId = connectionId;
        this.database = database;
        this.collection = collection;
    }

    // ------------------------------------------------------------------ the pipeline

    public List<StageEntry> getStages() {
        return stages;
    }

    /**
     * Replaces the pipeline, e.g. with the stages restored from the saved tab or read from the
     * pipeline text.
     */
    void setStages(List<StageEntry> newStages) {
        stages.forEach(stage -> ChangeListeners.remove(stage, stageListener));
        stages.clear();
        for (StageEntry stage : newStages) {
            stages.add(stage);
            ChangeListeners.add(stage, stageListener);
        }
        renumber();
        selectedIndex = stages.isEmpty() ? -1 : Math.min(Math.max(selectedIndex, 0), stages.size() - 1);
        stageChanged();
    }

    /**
     * Adds a stage after the selected one (at the end when none is selected) and selects it for
     * editing.
     */
    public StageEntry addStage() {
        int index = selectedIndex < 0 ? stages.size() : selectedIndex + 1;
        StageEntry stage = StageEntry.create(index + 1, DEFAULT_OPERATOR, DEFAULT_SPECIFICATION, true, true, false);
        stage.setExpanded(true);
        stages.add(index, stage);
        ChangeListeners.add(stage, stageListener);
        renumber();
        selectedIndex = index;
        stageChanged();
        editor.showStage(stage, true);
        return stage;
    }

    /**
     * Selects the stage and opens it in the stage editor.
     */
    public void editStage(StageEntry stage) {
        if (!stages.contains(stage)) {
            return;
        }
        selectStageAt(stage.getIndex());
        stage.setExpanded(true);
        editor.showStage(stage, true);
    }

    /**
     * Closes the stage editor for the stage; the stage stays in the pipeline.
     */
    public void hideStage(StageEntry stage) {
        if (stage == null) {
            return;
        }
        stage.setExpanded(false);
        editor.showStage(getSelectedStage(), false);
    }

    public boolean canRemove() {
        return !stages.isEmpty();
    }

    public void removeStage(StageEntry stage) {
        int index = stages.indexOf(stage);
        if (index < 0) {
            return;
        }
        stages.remove(index);
        ChangeListeners.remove(stage, stageListener);
        renumber();
        if (selectedIndex >= stages.size() || selectedIndex > index) {
            selectedIndex--;
        }
        if (selectedIndex < 0 && !stages.isEmpty()) {
            selectedIndex = 0;
        }
        stageChanged();
        editor.showStage(getSelectedStage(), false);
    }

    /**
     * Same as removeStage, for callers that may hold no stage.
     */
    public void deleteStage(StageEntry stage) {
        if (stage != null) {
            removeStage(stage);
        }
    }

    public void setStageEnabled(StageEntry stage, boolean enabled) {
        if (stage != null && stage.isEnabled() != enabled) {
            stage.setEnabled(enabled);
        }
    }

    void setAllEnabled(boolean enabled) {
        stages.forEach(stage -> setStageEnabled(stage, enabled));
    }

    void clearStages() {
        setStages(new ArrayList<>());
        queryName = null;
        editor.showStage(null, false);
    }

    private void renumber() {
        for (int i = 0; i < stages.size(); i++) {
            stages.get(i).stageNum = i + 1;
        }
    }

    /**
     * Any change to the pipeline: results already shown may no longer match it.
     */
    private void stageChanged() {
        modified = true;
        changes++;
        markOutOfDate(inputPanel);
        markOutOfDate(outputPanel);
        refreshView();
        syncState();
    }

    private void markOutOfDate(StageOutputPanel panel) {
        if (SwtUtil.isDisposed(panel)) {
            return;
        }
        if (panel.getState() != OutputState.Empty) {
            panel.setUpToDate(false);
        }
        else if (panel.content instanceof RunStatusPanel) {
            // The hint follows the pipeline, e.g. from "Add a stage" to "Run a stage".
            ((RunStatusPanel) panel.content).setMessage(getMessage(panel));
        }
    }

    boolean isModified() {
        return modified;
    }

    void setModified(boolean modified) {
        this.modified = modified;
    }

    // ------------------------------------------------------------------ selection

    public StageEntry getSelectedStage() {
        return selectedIndex >= 0 && selectedIndex < stages.size() ? stages.get(selectedIndex) : null;
    }

    /**
     * Selects by zero-based index; an index outside the pipeline changes nothing.
     */
    public void selectStageAt(int index) {
        if (index < 0 || index >= stages.size()) {
            return;
        }
        selectedIndex = index;
        editor.showStage(stages.get(index), false);
        refreshView();
        syncState();
    }

    /**
     * Selects by stage number (one-based); with focus the stage list takes the keyboard.
     */
    public void selectStage(int stageNum, boolean focus) {
        selectStageAt(StageEntry.toIndex(stageNum));
        if (focus) {
            editor.focusStageList();
        }
    }

    // ------------------------------------------------------------------ running

    /**
     * The connection, once open; null before the first run of a restored editor.
     */
    public ConnectionHandle getConnection() {
        return connection;
    }

    void setConnection(ConnectionHandle connection) {
        this.connection = connection;
        this.connectionId = connection == null ? null : connection.getId();
    }

    UUID getConnectionId() {
        return connectionId;
    }

    public boolean canRun() {
        return collection != null && (connection != null || connectionId != null);
    }

    public boolean canExecute() {
        return canRun() && !stages.isEmpty();
    }

    /**
     * Runs the selected stage.
     */
    public void runStage() {
        runStage(getSelectedStage());
    }

    /**
     * Shows what reaches the stage in the input panel and what leaves it in the output panel.
     * Disabled stages are skipped.
     */
    public void runStage(StageEntry stage) {
        if (stage == null || !stages.contains(stage) || !canRun()) {
            return;
        }
        if (stage.getIndex() != selectedIndex) {
            selectStageAt(stage.getIndex());
        }
        lastRunStage = stage;
        hasRun = true;
        run(inputPanel, stages.subList(0, stage.getIndex()), PipelineMode.Input, stage);
        run(outputPanel, stages.subList(0, stage.getIndex() + 1), PipelineMode.Output, stage);
    }

    /**
     * Runs the whole pipeline: the input panel shows the collection, the output panel the result.
     */
    public void execute() {
        if (!canExecute()) {
            return;
        }
        lastRunStage = null;
        hasRun = true;
        run(inputPanel, List.of(), PipelineMode.Input, null);
        run(outputPanel, stages, PipelineMode.FullPipeline, null);
        addHistory(getCurrentQuery());
    }

    /**
     * The editor's Run action: the whole pipeline.
     */
    public void performAction() {
        execute();
    }

    /**
     * Runs again what ran last, so the outputs match the pipeline as it is now.
     */
    void rerun() {
        if (!hasRun) {
            return;
        }
        if (lastRunStage != null && stages.contains(lastRunStage)) {
            runStage(lastRunStage);
        }
        else {
            execute();
        }
    }

    /**
     * The stages as the driver takes them: one document per enabled stage.
     */
    static List<Document> toPipeline(List<StageEntry> entries) throws JsonParseException {
        List<Document> pipeline = new ArrayList<>();
        for (StageEntry entry : entries) {
            if (entry.isEnabled()) {
                pipeline.add(toStageDocument(entry));
            }
        }
        return pipeline;
    }

    static Document toStageDocument(StageEntry entry) throws JsonParseException {
        String spec = entry.getSpecification().isBlank() ? "{}" : entry.getSpecification();
        try {
            // The specification is read as the operator's value, so scalars ($limit: 5) and
            // documents alike are taken in the shell's syntax.
            return Document.parse("{\"" + entry.getOperator() + "\": " + spec + "\n}");
        }
        catch (JsonParseException ex) {
            throw new JsonParseException("Stage " + entry.stageNum + " (" + entry.getOperator() + "): " + ex.getMessage(), ex);
        }
    }

    private void run(StageResultsPanel panel, List<StageEntry> entries, PipelineMode mode, StageEntry stage) {
        if (SwtUtil.isDisposed(panel)) {
            return;
        }
        int runNumber = runNumbers.merge(panel, 1, Integer::sum);
        messages.remove(panel);
        panel.setRun(mode, stage);

        List<Document> pipeline;
        QueryContext query;
        try {
            pipeline = toPipeline(new ArrayList<>(entries));
            query = new QueryContext(database, collection, pipeline);
        }
        catch (JsonParseException ex) {
            showError(panel, new AggregationQueryException(new QueryContext(database, collection, List.of()), collection, ex));
            return;
        }

        // A panel out of date is brought back before it is replaced, so no warning stays behind.
        panel.setUpToDate(true);
        panel.showPlaceholder(connection, () -> cancel(panel));
        int changesAtStart = changes;
        new NamedThread(() -> {
            long start = System.nanoTime();
            try {
                ConnectionHandle handle = connect();
                MongoCollection<Document> source = handle.getDatabase(database).getCollection(collection);
                AggregateIterable<Document> aggregate = options.apply(source.aggregate(pipeline))
                        .batchSize(handle.getSettings().getBatchSize());
                MongoCursor<Document> cursor = aggregate.cursor();
                // Only the first batch, which the server already sent, is read here.
                List<Document> firstBatch = new ArrayList<>();
                ResultSetModel totals;
                try {
                    for (int i = cursor.available(); i > 0; i--) {
                        firstBatch.add(cursor.next());
                    }
                    totals = countDocuments(source, pipeline);
                }
                catch (RuntimeException ex) {
                    cursor.close();
                    throw ex;
                }
                Duration duration = Duration.ofNanos(System.nanoTime() - start);
                Display.getDefault().asyncExec(() -> {
                    if (isStale(panel, runNumber)) {
                        cursor.close();
                        return;
                    }
                    panel.showResults(handle, cursor, duration, new ResultSetModel(firstBatch), totals);
                    // Results of a pipeline changed while it ran stay marked out of date.
                    if (changes == changesAtStart) {
                        panel.setUpToDate(true);
                    }
                });
            }
            catch (RuntimeException ex) {
                // Whatever the server or driver reports is shown, and the editor keeps working.
                AggregationQueryException failure = new AggregationQueryException(query, collection, ex);
                Display.getDefault().asyncExec(() -> {
                    if (!isStale(panel, runNumber)) {
                        showError(panel, failure);
                    }
                });
            }
        }, "Aggregation " + collection).start();
    }

    /**
     * The number of documents the pipeline gives, as one document {count: n}; no document when
     * the pipeline writes to a collection, as running it again would write again.
     */
    private ResultSetModel countDocuments(MongoCollection<Document> source, List<Document> pipeline) {
        boolean writes = pipeline.stream().anyMatch(stage -> stage.containsKey("$out") || stage.containsKey("$merge"));
        if (writes) {
            return new ResultSetModel(List.of());
        }
        List<Document> counting = new ArrayList<>(pipeline);
        counting.add(new Document("$count", "count"));
        Document count = options.apply(source.aggregate(counting)).first();
        return new ResultSetModel(List.of(count == null ? new Document("count", 0) : count));
    }

    private ConnectionHandle connect() {
        ConnectionHandle handle = connection;
        if (handle == null) {
            handle = ConnectionManager.getInstance().getConnection(connectionId, true);
            if (handle == null) {
                throw new IllegalStateException("The connection of this editor cannot be opened");
            }
            ConnectionHandle opened = handle;
            Display.getDefault().asyncExec(() -> connection = opened);
        }
        return handle;
    }

    private boolean isStale(StageOutputPanel panel, int runNumber) {
        return SwtUtil.isDisposed(panel) || runNumbers.getOrDefault(panel, 0) != runNumber;
    }

    private void cancel(StageOutputPanel panel) {
        runNumbers.merge(panel, 1, Integer::sum);
        messages.put(panel, "The run was cancelled.");
        panel.showEmpty(connection);
    }

    private void showError(StageOutputPanel panel, AggregationQueryException ex) {
        Logger.warn("{} failed: {}", ex.query, ex.getMessage());
        messages.put(panel, "Error: " + ex.getMessage());
        panel.setUpToDate(true);
        panel.showEmpty(connection);
    }

    /**
     * What an output panel without results says: the error or cancel of its last run, or how to
     * run.
     */
    String getMessage(StageOutputPanel panel) {
        String message = messages.get(panel);
        if (message != null) {
            return message;
        }
        if (collection == null) {
            return "Open the aggregation editor on a collection of the connection tree to run it.";
        }
        return stages.isEmpty() ? "Add a stage to build the pipeline." : "Run a stage or the whole pipeline to see its documents.";
    }

    void togglePanel(StageOutputPanel panel) {
        editor.togglePanel(panel);
    }

    public void showOutput(boolean show) {
        tab = TabId.STAGES_TAB;
        editor.showOutput(show);
        syncState();
    }

    public AggregationOptions getOptionsHandler() {
        return options;
    }

    /**
     * How the last results were shown (tree, table or JSON), handed to the next results.
     */
    public ViewMode getLayoutState() {
        return layoutState;
    }

    void setLayoutState(ViewMode layoutState) {
        this.layoutState = layoutState;
    }

    public void refreshView() {
        if (editor != null) {
            editor.refreshView();
        }
    }

    public void syncState() {
        if (editor != null) {
            editor.syncState();
        }
    }

    // ------------------------------------------------------------------ queries

    /**
     * The pipeline as a named query; null while it has no stages.
     */
    public QueryRef getCurrentQuery() {
        if (stages.isEmpty()) {
            return null;
        }
        return new QueryRef(queryName, database, collection, getPipelineText(false));
    }

    /**
     * The enabled stages (or all of them) as the shell writes a pipeline, each stage's text as it
     * was typed.
     */
    String getPipelineText(boolean withDisabled) {
        return stages.stream().filter(stage -> withDisabled || stage.isEnabled())
                .map(stage -> "  { " + stage.getOperator() + ": " + (stage.getSpecification().isBlank() ? "{}" : stage.getSpecification().trim()) + " }")
                .collect(Collectors.joining(",\n", "[\n", "\n]"));
    }

    /**
     * Replaces the pipeline with the stages of the text, e.g. [{ $match: {...} }, { $limit: 5 }].
     */
    void setPipelineText(String text) throws JsonParseException {
        List<StageEntry> parsed = new ArrayList<>();
        Document wrapper = Document.parse("{\"pipeline\": " + text + "\n}");
        Object value = wrapper.get("pipeline");
        if (!(value instanceof List)) {
            throw new JsonParseException("The pipeline must be an array of stages, e.g. [{ $match: { } }]");
        }
        for (Object element : (List) value) {
            if (!(element instanceof Document) || ((Document) element).size() != 1) {
                throw new JsonParseException("Each stage must be a document with one operator, e.g. { $limit: 5 }");
            }
            Map.Entry<String, Object> stage = ((Document) element).entrySet().iterator().next();
            parsed.add(StageEntry.create(parsed.size() + 1, stage.getKey(), toText(stage.getValue(), true), false, true, false));
        }
        setStages(parsed);
    }

    /**
     * A stage's value as the specification text shows it: documents and arrays as JSON, indented
     * when asked, other values as the shell writes them ($limit: 5).
     */
    static String toText(Object value, boolean indent) {
        JsonWriterSettings settings = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(indent).build();
        String json = new Document("v", value).toJson(settings);
        // The wrapper's own braces and key are cut off, whatever the indentation.
        String text = json.substring(json.indexOf(':') + 1, json.lastIndexOf('}')).trim();
        return indent ? text.replace("\n  ", "\n") : text;
    }

    void loadQuery(QueryTarget query) {
        try {
            setPipelineText(query.getPipeline());
            queryName = query.getName();
            selectStageAt(0);
        }
        catch (JsonParseException ex) {
            Logger.warn("Query {} cannot be read: {}", query.getName(), ex.getMessage());
        }
    }

    private void addHistory(QueryRef query) {
        if (query == null) {
            return;
        }
        history.removeIf(old -> old.getPipeline().equals(query.getPipeline()));
        history.addFirst(query);
        while (history.size() > HISTORY_SIZE) {
            history.removeLast();
        }
    }

    public void addSavedQueries(Menu menu) {
        MenuItem save = new MenuItem(menu, SWT.PUSH);
        save.setText("Save Query...");
        save.setEnabled(getCurrentQuery() != null);
        save.addListener(SWT.Selection, e -> editor.saveQuery(QueryStore.saved()));
        addQueryItems(menu, "Saved Queries", QueryStore.saved().list());
    }

    public void addHistory(Menu menu) {
        List<QueryTarget> runs = history.stream().map(t3.library.QueryTargets::toTarget).collect(Collectors.toList());
        addQueryItems(menu, "History", runs);
    }

    public void addNewQuery(Menu menu) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText("New Query");
        item.addListener(SWT.Selection, e -> {
            if (editor.confirmClear()) {
                clearStages();
            }
        });
    }

    public void addQueryActions(Menu menu) {
        MenuItem copy = new MenuItem(menu, SWT.PUSH);
        copy.setText("Copy Query as Shell Command");
        copy.setEnabled(getCurrentQuery() != null);
        copy.addListener(SWT.Selection, e -> {
            Clipboard clipboard = new Clipboard(menu.getDisplay());
            try {
                clipboard.setContents(new Object[] { "db." + collection + ".aggregate(" + getPipelineText(false) + ")" },
                        new Transfer[] { TextTransfer.getInstance() });
            }
            finally {
                clipboard.dispose();
            }
        });
        MenuItem edit = new MenuItem(menu, SWT.PUSH);
        edit.setText("Edit Pipeline...");
        edit.addListener(SWT.Selection, e -> editor.settingsPanel.configure());
    }

    /**
     * The queries the team shared, to open in this editor.
     */
    public void addTeamSharingItems(Menu menu) {
        addQueryItems(menu, "Open Shared Query", QueryStore.shared().list());
    }

    private void addQueryItems(Menu menu, String title, List<QueryTarget> queries) {
        MenuItem cascade = new MenuItem(menu, SWT.CASCADE);
        cascade.setText(title);
        Menu submenu = new Menu(cascade);
        cascade.setMenu(submenu);
        if (queries.isEmpty()) {
            MenuItem none = new MenuItem(submenu, SWT.PUSH);
            none.setText("(none)");
            none.setEnabled(false);
            none.addSelectionListener(new NoOpListener());
        }
        for (QueryTarget query : queries) {
            MenuItem item = new MenuItem(submenu, SWT.PUSH);
            item.setText(query.getName() == null ? query.getPipeline().replaceAll("\\s+", " ") : query.getName());
            item.addListener(SWT.Selection, e -> loadQuery(query));
        }
    }

    void dispose() {
        stages.forEach(stage -> ChangeListeners.remove(stage, stageListener));
        runNumbers.replaceAll((panel, number) -> number + 1);
    }

    /**
     * The drop-down menu of the stage list's output item.
     */
    void fillOutputMenu(Menu menu) {
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
        MenuItem show = new MenuItem(menu, SWT.PUSH);
        show.setText("Show Output");
        show.addSelectionListener(new ControllerDisplayListener(this));
        MenuItem results = new MenuItem(menu, SWT.PUSH);
        results.setText("Show Results Only");
        results.addSelectionListener(new ResultsTabListener(this));
        MenuItem run = new MenuItem(menu, SWT.PUSH);
        run.setText("Run Full Pipeline");
        run.setEnabled(canExecute());
        run.addSelectionListener(new ControllerActionListener(this));
        new MenuItem(menu, SWT.SEPARATOR);

        MenuItem goTo = new MenuItem(menu, SWT.CASCADE);
        goTo.setText("Go to Stage");
        Menu stageMenu = new Menu(goTo);
        goTo.setMenu(stageMenu);
        if (stages.isEmpty()) {
            MenuItem none = new MenuItem(stageMenu, SWT.PUSH);
            none.setText("(no stages)");
            none.addSelectionListener(new NoOpSelectionListener());
        }
        for (StageEntry stage : stages) {
            MenuItem item = new MenuItem(stageMenu, SWT.PUSH);
            item.setText(stage.describe(true) + ": " + stage.getOperator());
            item.addSelectionListener(new StageSelectIndexListener(this, stage));
        }
        StageEntry selected = getSelectedStage();
        if (selected != null) {
            MenuItem focus = new MenuItem(menu, SWT.PUSH);
            focus.setText("Focus Stage List");
            focus.addSelectionListener(new StageIndexListener(this, selected));
        }
        MenuItem hide = new MenuItem(menu, SWT.PUSH);
        hide.setText("Hide Stage Editor");
        hide.setEnabled(selected != null && selected.isExpanded());
        hide.addSelectionListener(new StageHideListener(this, selected));
        MenuItem delete = new MenuItem(menu, SWT.PUSH);
        delete.setText(selected == null ? "Delete Stage" : "Delete " + selected.describe(true));
        delete.setEnabled(selected != null);
        delete.addSelectionListener(new StageDeleteListener(this, selected));
    }
}
