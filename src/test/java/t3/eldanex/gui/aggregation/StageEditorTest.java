/*
 * Runs the aggregation stage editor against an in-memory MongoDB server holding four orders. The
 * server is started once for the class, with settings written under a temporary home. Each test
 * opens a fresh editor in its own shell through the tab factory and builds stages through the same
 * text fields and combo the user edits. It then drives the StageController. Runs complete
 * asynchronously, so waitFor dispatches UI events until an output panel reaches the expected
 * state, and only then are results read back as documents. The last test round-trips the factory's
 * map through JSON and TabKinds to restore a second editor and compare it with the first.
 */
package t3.eldanex.gui.aggregation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.SettingsPaths;
import t3.utils.bson.DocumentConverter;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.model.ConnectionDefinition;
import t3.utils.tabs.StageTabContext;
import t3.utils.tabs.TabDescriptor;
import t3.utils.tabs.TabKinds;

/**
 * The aggregation editor against the in-process MongoDB server: stages run up to a stage and as
 * a whole, disabled stages, out-of-date outputs, errors, the query menu, and the pipeline saved
 * with its tab and restored.
 */
class StageEditorTest {

    /**
     * These are shared by every test: one server, one connected handle and the display, created in
     * startServer and closed in stopServer.
     */
    static MongoServer server;
    static ConnectionHandle connection;
    static Display display;

    /**
     * The directory is static so startServer can point the settings home at it before any settings
     * are read. Preferences saved by the editors land there.
     */
    @TempDir
    static Path home;

    Shell shell;
    AggregationStageTabFactory factory;
    StageEditor editor;
    StageController controller;

    @BeforeAll
    static void startServer() throws Exception {
        System.setProperty(SettingsPaths.HOME_PROPERTY, home.toString());
        server = new MongoServer(new MemoryBackend());
        // bind with no address picks a free local port, and that port goes into the connection
        // definition below.
        InetSocketAddress address = server.bind();
        // This is a one-entry connection list in the JSON form that ConnectionDefinition.load
        // reads. Its random id keeps it from clashing with any other connection.
        String json = "[{\"id\": \"" + UUID.randomUUID() + "\", \"name\": \"Test\", \"host\": \"127.0.0.1\", \"port\": "
                + address.getPort() + "}]";
        connection = new ConnectionHandle(ConnectionDefinition.load(new StringReader(json)).get(0));
        connection.connect();
        // Amounts per status: A has 10 and 5, B has 7 and C has 1. Grouping A and B therefore
        // gives 15 and 7, and grouping all three adds C with 1.
        connection.getDatabase("shop").getCollection("orders").insertMany(List.of(
                new Document("status", "A").append("amount", 10), new Document("status", "B").append("amount", 7),
                new Document("status", "A").append("amount", 5), new Document("status", "C").append("amount", 1)));
        display = Display.getDefault();
    }

    @AfterAll
    static void stopServer() {
        // The handle is closed first, while its server is still up.
        connection.close();
        server.shutdownNow();
    }

    @BeforeEach
    void openEditor() {
        shell = new Shell(display);
        shell.setSize(1000, 800);
        // Each test starts from fresh preferences for shop.orders, so no stages carry over from an
        // earlier test.
        factory = new AggregationStageTabFactory(StageEditor.newPreferences(connection, "shop", "orders"));
        editor = open(factory);
        controller = editor.controller;
        // The controller is given the live connection here, after the tab is built and before any
        // run.
        controller.setConnection(connection);
    }

    @AfterEach
    void closeShell() {
        shell.dispose();
    }

    /**
     * Hosts the tab in a filled composite on the test shell. The anonymous context returns that
     * host, lays the shell out again on every title change and ignores close. The shell gets its
     * layout only after the tab is built, and laying it out then gives every panel a size.
     */
    private StageEditor open(AggregationStageTabFactory tabFactory) {
        Composite host = new Composite(shell, 0);
        host.setLayout(new org.eclipse.swt.layout.FillLayout());
        StageEditor opened = tabFactory.createStageTab(new StageTabContext() {
            @Override
            public Composite getComposite() {
                return host;
            }

            @Override
            public void setTitle(String title) {
                // As in the main window: a new title is announced and the window laid out again.
                shell.layout(true, true);
            }

            @Override
            public void close() {
            }
        });
        shell.setLayout(new org.eclipse.swt.layout.FillLayout());
        shell.layout(true, true);
        return opened;
    }

    /** $match on A and B, then the total amount per status, sorted. */
    private void buildPipeline() {
        // Each addStage appends a stage that the following text and combo edits apply to. The
        // final check shows that the first stage kept $match while later stages were edited.
        StageEntry match = controller.addStage();
        editor.specText.setText("{ status: { $in: ['A', 'B'] } }");
        controller.addStage();
        editor.operatorCombo.setText("$group");
        editor.specText.setText("{ _id: '$status', total: { $sum: '$amount' } }");
        controller.addStage();
        editor.operatorCombo.setText("$sort");
        editor.specText.setText("{ _id: 1 }");
        assertEquals("$match", match.getOperator());
    }

    private static void waitFor(StageOutputPanel panel, OutputState state) {
        // Polls for at most ten seconds, dispatching queued UI events and sleeping 10 ms whenever
        // the queue is empty, so state changes posted to the display are handled on this thread.
        // An interrupt restores the thread's flag, and the loop goes on until the state is reached
        // or the deadline passes.
        long deadline = System.currentTimeMillis() + 10_000;
        while (panel.getState() != state && System.currentTimeMillis() < deadline) {
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(10);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // The last runnables of the run (e.g. the up-to-date state) are handled too.
        while (display.readAndDispatch()) {
        }
        // If the deadline passed first, this assertion reports the state that was actually
        // reached.
        assertEquals(state, panel.getState());
    }

    private static List<Document> documents(StageOutputPanel panel) {
        List<Document> documents = new ArrayList<>();
        // Output documents are converted back to BSON Documents, so results can be compared with
        // plain equals.
        panel.getExecutionTab().getDocuments().forEach(leaf -> documents.add(DocumentConverter.toDocument(leaf)));
        return documents;
    }

    private static String message(StageOutputPanel panel) {
        // The cast only works while the panel shows a run status, as after an error.
        return ((RunStatusPanel) panel.content).messageLabel.getText();
    }

    @Test
    void runsToAStageAndTheWholePipeline() {
        buildPipeline();

        // Running to the first stage fills both panels. The input panel shows the whole
        // collection, 4 orders, and the output panel shows the $match result: A, B, A in insertion
        // order.
        controller.runStage(controller.getStages().get(0));
        waitFor(editor.outputPanel, OutputState.Results);
        waitFor(editor.inputPanel, OutputState.Results);
        assertEquals(List.of("A", "B", "A"), documents(editor.outputPanel).stream().map(d -> d.getString("status")).collect(Collectors.toList()));
        assertEquals(4, documents(editor.inputPanel).size());
        assertEquals("Stage 1 output", editor.outputPanel.titleLabel.getText());

        // The full pipeline groups A to 15 and B to 7 and sorts them by _id, and the panel title
        // switches to the pipeline's output.
        controller.execute();
        waitFor(editor.outputPanel, OutputState.Results);
        assertEquals(List.of(new Document("_id", "A").append("total", 15), new Document("_id", "B").append("total", 7)),
                documents(editor.outputPanel));
        assertEquals("Pipeline output", editor.outputPanel.titleLabel.getText());
        // The header and one view: each run disposes the view it replaces.
        assertEquals(2, editor.outputPanel.getChildren().length);
        assertTrue(editor.outputPanel.getExecutionTab() instanceof StagePanelBase);
        // The status line counts the two grouped documents.
        assertTrue(((StagePanelBase) editor.outputPanel.getExecutionTab()).createStatus().getText().contains("Documents 1 to 2 of 2"));
    }

    @Test
    void disabledStageIsSkippedAndEditsMakeTheOutputOutOfDate() {
        buildPipeline();
        controller.execute();
        waitFor(editor.outputPanel, OutputState.Results);
        assertFalse(editor.outputPanel.outOfDate);

        // Disabling the $match through the row menu's listener: every status is grouped.
        new ToggleEnabledListener(new StageRowContext(editor.listPanel, controller.getStages().get(0)), controller.getStages().get(0))
                .widgetSelected(null);
        assertTrue(editor.outputPanel.outOfDate);
        assertEquals(editor.outputPanel.getOutOfDateMessage(), editor.outputPanel.warningLabel.getText());

        // With $match skipped, all three statuses are grouped and sorted A, B, C. A finished run
        // clears the out-of-date flag and empties the warning.
        controller.execute();
        waitFor(editor.outputPanel, OutputState.Results);
        assertEquals(List.of("A", "B", "C"), documents(editor.outputPanel).stream().map(d -> d.getString("_id")).collect(Collectors.toList()));
        assertFalse(editor.outputPanel.outOfDate);
        assertEquals("", editor.outputPanel.warningLabel.getText());

        // Editing the spec of the selected $group stage also marks the output out of date, before
        // any run.
        controller.selectStageAt(1);
        editor.specText.setText("{ _id: '$status', n: { $sum: 1 } }");
        assertTrue(editor.outputPanel.outOfDate);
    }

    @Test
    void otherOperatorPutsTheCaretAfterTheDollarForTyping() {
        controller.addStage();
        // The combo's last item is the free-typed operator. Its selection listener, fired by hand,
        // leaves just "$" with the caret at 1 and nothing selected.
        editor.operatorCombo.select(editor.operatorCombo.getItemCount() - 1);
        editor.operatorCombo.notifyListeners(SWT.Selection, new Event());
        assertEquals("$", editor.operatorCombo.getText());
        assertEquals(new Point(1, 1), editor.operatorCombo.getSelection());
    }

    @Test
    void brokenStagesShowTheErrorAndTheEditorKeepsWorking() {
        buildPipeline();
        controller.selectStageAt(1);
        // The unfinished $group spec makes the run end in Empty, with an error that names stage 2
        // and its operator.
        editor.specText.setText("{ _id: '$status', ");
        controller.execute();
        waitFor(editor.outputPanel, OutputState.Empty);
        assertTrue(message(editor.outputPanel).startsWith("Error: Aggregation query (collection=orders): Stage 2 ($group)"),
                message(editor.outputPanel));

        // The server refuses an unknown operator.
        editor.specText.setText("{ _id: '$status' }");
        editor.operatorCombo.setText("$noSuchStage");
        // execute returns with the placeholder shown, before the server answers; waitFor then sees
        // the error arrive.
        controller.execute();
        assertEquals(OutputState.ExecutionPlaceholder, editor.outputPanel.getState());
        waitFor(editor.outputPanel, OutputState.Empty);
        assertTrue(message(editor.outputPanel).startsWith("Error: Aggregation query (collection=orders)"), message(editor.outputPanel));

        // A one-line stage that cannot be read changes nothing.
        editor.commandBar.input.setText("{ $group: ");
        editor.commandBar.commitInput();
        assertFalse(editor.commandBar.errorLabel.getText().isEmpty());
        assertEquals("$noSuchStage", controller.getStages().get(1).getOperator());

        // A readable line replaces the selected stage. The command bar's execute then runs the
        // match, the group by status and the sort, which gives 2 documents.
        editor.commandBar.input.setText("{ $group: { _id: '$status' } }");
        editor.commandBar.commitInput();
        editor.commandBar.execute();
        waitFor(editor.outputPanel, OutputState.Results);
        assertEquals(2, documents(editor.outputPanel).size());
    }

    @Test
    void pipelineTextReplacesTheStagesAndSettingsPanelActsOnThem() {
        // The array text replaces all stages, and the $limit value is kept as its text "2".
        editor.settingsPanel.controller.setPipelineText("[ { $match: { amount: { $gt: 4 } } }, { $limit: 2 } ]");
        assertEquals(List.of("$match", "$limit"), controller.getStages().stream().map(StageEntry::getOperator).collect(Collectors.toList()));
        assertEquals("2", controller.getStages().get(1).getSpecification());

        // Stage 0 is disabled through the controller. Firing the settings panel's EnableListener
        // with a null event leaves it enabled again.
        controller.setStageEnabled(controller.getStages().get(0), false);
        new EnableListener(editor.settingsPanel).widgetSelected(null);
        assertTrue(controller.getStages().get(0).isEnabled());

        // After the first stage is removed, the remaining $limit is renumbered to 1.
        controller.removeStage(controller.getStages().get(0));
        assertEquals(1, controller.getStages().get(0).getStageNum());
        editor.settingsPanel.clearStages();
        assertTrue(controller.getStages().isEmpty());
    }

    @Test
    void queryMenuOffersNoSavedQueriesOrHistoryInTheFreeEdition() {
        buildPipeline();
        Menu menu = new Menu(shell);
        // The builder is created with false as its second argument. The empty entry divides the
        // query items from the sharing items.
        new QueryMenuBuilder(controller, false).fillMenu(menu);
        List<String> items = Stream.of(menu.getItems()).map(MenuItem::getText).collect(Collectors.toList());
        assertEquals(List.of("New Query", "Copy Query as Shell Command", "Edit Pipeline...", "", "Share Query with Team...", "Stop Sharing"),
                items);
        assertNull(items.stream().filter(text -> text.contains("Saved") || text.contains("History")).findAny().orElse(null));
    }

    @Test
    void savedStagesAreRestoredAndOneThatCannotBeReadIsKept() {
        // The second saved stage lacks stageNum, enabled and failedRestore. It is still restored
        // with its operator, and it is flagged as a failed restore rather than dropped.
        Map prefs = StageEditor.newPreferences(connection, "shop", "orders");
        prefs.put(StageEditor.STAGES, List.of(Map.of("stageNum", 1, "operator", "$match", "specification", "{}", "enabled", true,
                "failedRestore", false), Map.of("operator", "$limit", "specification", "2")));
        List<StageEntry> stages = open(new AggregationStageTabFactory(prefs)).controller.getStages();
        assertEquals(List.of("$match", "$limit"), stages.stream().map(StageEntry::getOperator).collect(Collectors.toList()));
        assertTrue(stages.get(1).isFailedRestore());
    }

    @Test
    void collapsedPanelSideBySideKeepsItsHeadersWidth() {
        // Collapsing the input panel while the panels sit side by side must still leave room for
        // its whole header bar.
        editor.togglePanel(editor.inputPanel);
        assertTrue(editor.inputPanel.getSize().x >= editor.inputPanel.headerBar.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
    }

    @Test
    void pipelineAndLayoutAreSavedWithTheTabAndRestored() {
        // The saved state covers a stage name, a disabled stage, a hidden stage, the selected
        // stage, and the results split turned off by onToggle(false).
        buildPipeline();
        StageEntry group = controller.getStages().get(1);
        controller.selectStageAt(1);
        editor.nameText.setText("totals");
        controller.setStageEnabled(controller.getStages().get(2), false);
        controller.hideStage(group);
        editor.onToggle(false);

        // As the main window saves and reads its open tabs.
        TabKinds.register(factory.getType(), AggregationStageTabFactory::new);
        Gson gson = new Gson();
        // Gson decodes every number in a Map as a Double, so the restore has to read stage numbers
        // and flags in that form.
        TabDescriptor restored = TabKinds.restore(gson.fromJson(gson.toJson(factory.toMap()), Map.class));
        StageEditor reopened = open((AggregationStageTabFactory) restored);

        // Stages compare equal by value across the two editors. The hidden group comes back
        // collapsed and not flagged as a failed restore, and the selected stage is matched by
        // equals rather than identity.
        assertEquals(controller.getStages(), reopened.controller.getStages());
        StageEntry restoredGroup = reopened.controller.getStages().get(1);
        assertEquals("totals", restoredGroup.getStageName());
        assertFalse(restoredGroup.isExpanded());
        assertFalse(restoredGroup.isFailedRestore());
        assertEquals(group, reopened.controller.getSelectedStage());
        assertFalse(reopened.horizontalResultsSplit);
        assertEquals(connection.getId(), reopened.controller.getConnectionId());
    }
}
