/*
 * Builds the AI Helper view of a collection or aggregation tab and keeps its state in the view's
 * preferences map. The constructor restores sources, fields, question and conversations from that
 * map, builds the source row, answer panel, action panel and context panel, and creates the
 * controller that sends questions with sessionContext as their context. refresh follows each
 * change by updating Submit, showing the context and writing the state back. selectFields samples
 * the sources in the background and then opens the field dialog on the UI thread.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AggregationTab;
import app.eldanex.gui.CollectionTab;
import t3.eldanex.gui.chatGPT.ChatPrompts;
import t3.eldanex.gui.chatGPT.model.Conversation;
import t3.eldanex.gui.chatGPT.schema.CollectionKey;
import t3.eldanex.gui.chatGPT.schema.FieldSchema;
import t3.eldanex.gui.chatGPT.schema.SchemaEntry;
import t3.eldanex.gui.chatGPT.schema.SchemaSet;
import t3.utils.connman.ConnectionManager;
import t3.utils.document.DocumentTree;
import t3.utils.document.FieldNode;
import t3.utils.export.ExportSource;
import t3.utils.export.SqlColumnMapping;
import t3.utils.export.scan.SchemaScanJob;
import t3.utils.export.schema.SchemaSampler;
import t3.utils.gui.dialogs.DialogUtil;
import t3.utils.gui.dialogs.settings.SettingsDialog;
import t3.utils.gui.dialogs.settings.pages.SettingsPage;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtil;
import t3.utils.views.ViewComponent;
import t3.utils.views.ViewContainer;
import t3.utils.widgets.editor.DescriptorTab;
import t3.utils.widgets.editor.EditorTab;

/**
 * The AI Helper view of a collection or aggregation tab: the source collections, the prompt
 * fields, the question and its answers, asked through the same {@link AiHelperController} as the
 * global helper, and the context sent with it. Sources, question, fields, the conversation and its
 * state key live in the view's preferences, so they are saved and restored with its tab.
 */
public class AiHelperState implements ViewComponent {

    /**
     * Preference keys. target reads the connection, database and collection ones from an
     * aggregation tab's preferences as well.
     */
    static final String CONNECTION_ID = "connectionId";
    static final String DATABASE = "database";
    static final String COLLECTION = "collection";
    static final String SOURCES = "sources";
    static final String QUESTION = "question";
    static final String STATE_KEY = "stateKey";
    static final String FIELDS = "fields";
    static final String CONVERSATIONS = "conversations";

    /** Valid while an AI provider is configured. */
    static class Config {
        boolean isValid() {
            return ChatPrompts.isAvailable();
        }
    }

    final Config config = new Config();
    /**
     * Null means no fields were chosen; sessionContext then adds no schema and persist removes the
     * saved fields.
     */
    SchemaSet promptSchema;
    /**
     * Keyed by collection name alone, so two sources with the same name keep only the later entry.
     */
    final Map<String, SchemaEntry> promptFields = new HashMap<>();
    /**
     * The map every persist writes into and the constructor reads from.
     */
    final Map preferences;
    final Composite root;
    final ChatSourcePanel sourcePanel;
    final ValidatedPanel actionPanel;
    final QueryResultPanel answer;
    final DetailsPanel details;
    /**
     * Assigned late in the constructor; persist checks it for null, as it can run before that.
     */
    AiHelperController controller;

    public AiHelperState(AiHelpComposite descriptor, ViewContainer container) {
        preferences = descriptor.getPreferences();
        // A key is created on first open and stored, so later opens reuse it and the conversation
        // memory kept under it.
        String stateKey = (String) preferences.computeIfAbsent(STATE_KEY, k -> UUID.randomUUID().toString());
        String connectionId = (String) preferences.get(CONNECTION_ID);
        // A malformed id makes UUID.fromString throw.
        UUID serverId = connectionId == null ? null : UUID.fromString(connectionId);
        // A list that may hold nulls, compared by equals with the target of each open tab.
        List<String> target = Arrays.asList(connectionId, (String) preferences.get(DATABASE), (String) preferences.get(COLLECTION));
        // The tab the view belongs to, when it is open: its collection is then the only source.
        Object seed = container instanceof DescriptorTab host
                ? host.getArea().getTabs().stream().filter(t -> target.equals(target(t))).findFirst().orElse(null) : null;
        container.setTitle("AI Helper");

        root = new Composite(container.getComposite(), SWT.NONE);
        root.setLayout(GridLayoutBuilder.create().columns(1).build());
        Composite sourceRow = new Composite(root, SWT.NONE);
        sourceRow.setLayout(GridLayoutBuilder.create().columns(3).margins(0, 0).build());
        sourceRow.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        sourcePanel = new ChatSourcePanel(sourceRow, seed, ConnectionManager.getInstance().getConnection(serverId, false),
                this::refresh, this::clearFields);
        sourcePanel.setLayout(GridLayoutBuilder.create().columns(1).margins(0, 0).build());
        sourcePanel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        sourcePanel.setServerId(serverId);
        // Saved sources win; otherwise the tab's collection is the only source, or there is none
        // when no collection is set.
        List<String> names = (List<String>) preferences.getOrDefault(SOURCES, target.get(2) == null ? List.of() : List.of(target.get(2)));
        // Each name becomes a scan job on the same server and the one saved database.
        sourcePanel.sources = names.stream().map(n -> new SchemaScanJob(serverId, target.get(1), n)).collect(Collectors.toList());
        sourcePanel.updateTarget(sourcePanel.connection, target.get(1), target.get(2));
        Button fieldsButton = new Button(sourceRow, SWT.PUSH);
        fieldsButton.setText("Select Fields...");
        fieldsButton.addListener(SWT.Selection, e -> selectFields());
        Button settingsButton = new Button(sourceRow, SWT.PUSH);
        settingsButton.setText("Settings...");
        settingsButton.addSelectionListener(new SelectionHandler(this));

        answer = new QueryResultPanel(root, this::persist, GlobalAiHelper::openTabFromCode, this);
        answer.setLayout(GridLayoutBuilder.create().build());
        answer.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        // The lambda looks the controller up when Submit runs, since it is created only further
        // down.
        actionPanel = new ValidatedPanel(this, root, () -> controller.sendPrompt(), container::close, this::refresh);
        actionPanel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        details = new DetailsPanel(root, "Context sent with the question:");
        details.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());

        // Saved fields are restored only when they are a map, before the controller is built.
        if (preferences.get(FIELDS) instanceof Map saved) storeFields(SchemaSet.fromMap(saved));
        // The last argument ignores every interactive-state change.
        controller = new AiHelperController(new AiHelperControllerConfig(actionPanel.prompt, answer, () -> stateKey,
                this::persist, this::refresh, this::sessionContext, root::getShell, root::isDisposed, root::isVisible,
                interactive -> {}));
        // The view keeps the connection it was opened with for its whole life.
        controller.setConnectionId(() -> connectionId);
        String question = (String) preferences.getOrDefault(QUESTION, "");
        // Saved conversations go into the controller first, then the answer view is filled from
        // it.
        if (preferences.get(CONVERSATIONS) instanceof List<?> saved) {
            controller.setConversations(saved.stream().map(c -> Conversation.fromMap((Map<String, Object>) c)).toList());
            answer.onConversationsChanged(controller.getConversations());
        }
        actionPanel.prompt.setText(question);
        // Shows the provider message, or enables the prompt when a provider is configured.
        controller.refreshContent();
    }

    /**
     * The connection id, database and collection of a collection or aggregation tab; null for
     * other tabs.
     */
    static List<String> target(EditorTab tab) {
        // A collection tab without a connection falls through and gets null.
        if (tab instanceof CollectionTab c && c.getConnection() != null) {
            return Arrays.asList(c.getConnection().getId().toString(), c.getDatabase(), c.getCollection());
        }
        if (tab instanceof AggregationTab a) {
            Map p = a.getDescriptor().getPreferences();
            // Values come from the aggregation tab's own preferences and may be null.
            return Arrays.asList((String) p.get(CONNECTION_ID), (String) p.get(DATABASE), (String) p.get(COLLECTION));
        }
        return null;
    }

    /**
     * Opens the AI Helper view of a collection or aggregation tab in the tab's editor area; other
     * tabs have none.
     */
    public static void open(EditorTab tab) {
        List<String> target = target(tab);
        // Only collection and aggregation tabs get a helper view.
        if (target == null) return;
        // A fresh map holding only the target; the constructor adds the state key.
        Map preferences = new HashMap();
        preferences.put(CONNECTION_ID, target.get(0));
        preferences.put(DATABASE, target.get(1));
        preferences.put(COLLECTION, target.get(2));
        new DescriptorTab(tab.getArea(), new AiHelpComposite(preferences));
    }

    String sessionContext() {
        ExportSource info = sourcePanel.createExportSource();
        // The context is the shared prefix, then the database, server and collection names of the
        // sources, then the chosen fields when there are any.
        return ChatPrompts.getContextPrefix(AiHelpComposite.class) + "\n\nSource collections of the database '"
                + info.getDatabaseName() + "' on '" + info.getServerName() + "': " + info.getCollectionNames()
                + (promptSchema == null ? "" : promptSchema.toPromptContext());
    }

    /**
     * Follows a change of the sources, fields or question: Submit, the context shown, the saved
     * state.
     */
    void refresh() {
        // Submit is updated before the context text is rebuilt and the state is written.
        actionPanel.updateButtons();
        details.setText(sessionContext());
        persist();
    }

    void persist() {
        List<SchemaScanJob> sources = sourcePanel.getSources();
        // Only the first source's database is stored, and on restore every saved name is paired
        // with that one database. With no sources the stored database stays as it was.
        preferences.put(SOURCES, sources.stream().map(SchemaScanJob::getCollectionName).collect(Collectors.toList()));
        if (!sources.isEmpty()) preferences.put(DATABASE, sources.get(0).getDatabaseName());
        preferences.put(QUESTION, actionPanel.prompt.getRawText());
        // During construction the controller may still be null; the saved conversations are then
        // left untouched.
        if (controller != null) preferences.put(CONVERSATIONS, controller.getConversations().stream().map(Conversation::toMap).toList());
        if (promptSchema == null) preferences.remove(FIELDS);
        else preferences.put(FIELDS, promptSchema.toMap());
    }

    void openSettings() {
        SettingsDialog.open(root.getShell(), SettingsPage.AIHELPER);
        // After the dialog the last failure is dropped and the view rereads whether a provider is
        // configured.
        controller.refreshStatus();
    }

    /** Other sources, other fields. */
    private void clearFields() {
        // Chosen fields belong to the old sources, so a change of sources drops them.
        promptSchema = null;
        promptFields.clear();
    }

    private void storeFields(SchemaSet fields) {
        promptSchema = fields;
        // Each entry is also indexed by its collection name.
        fields.getEntries().forEach(e -> promptFields.put(e.getKey().getCollectionName(), e));
    }

    /**
     * Samples the sources in the background, then offers their fields, the earlier choice kept.
     */
    void selectFields() {
        // scanSources runs off the UI thread; its result or error is handled back on the UI
        // thread.
        CompletableFuture.supplyAsync(this::scanSources).whenComplete((scanned, error) -> SwtUtil.runOnUiThread(() -> {
            // The view may have been closed while the sources were sampled.
            if (root.isDisposed()) return;
            if (error != null) {
                // Shows the root cause, not the exception that wraps it.
                DialogUtil.showError(root.getShell(), "Error", ExceptionUtils.getRootCauseMessage(error));
                return;
            }
            // The previous choice is carried over onto the fresh scan.
            if (promptSchema != null) scanned.setFieldSelection(promptSchema.getFieldSelection());
            // When the dialog reports back, the question input gets the focus.
            new FieldSelectionDialog(this, root.getShell(), scanned, s -> actionPanel.prompt.focusInput(), scanned).open();
        }));
    }

    SchemaSet scanSources() {
        List<SchemaEntry> entries = new ArrayList<>();
        for (SchemaScanJob job : sourcePanel.getSources()) {
            List<FieldSchema> fields = new ArrayList<>();
            // join waits on this background thread, so sources are sampled one after another. An
            // error the sampler reports is rethrown as IllegalStateException.
            new SchemaSampler().sample(job.createPlan(ConnectionManager.getInstance().getConnection(job.getConnectionId(), true),
                    ChatPrompts.getConnectionSettings()),
                    (tree, progress, count) -> addFields(((DocumentTree) tree).getChildren(), fields),
                    e -> { throw new IllegalStateException((Throwable) e); }).join();
            // A null server name is stored as an empty string.
            entries.add(new SchemaEntry(new CollectionKey(job.getConnectionId(), StringUtils.defaultString(job.getServerName()),
                    job.getDatabaseName(), job.getCollectionName()), fields));
        }
        return new SchemaSet(entries);
    }

    /** Each field with its most frequent type, nested fields after their parent. */
    private static void addFields(List<?> nodes, List<FieldSchema> fields) {
        // Depth first: each field is added before its nested fields, so a, a.b, a.b.c, d keep that
        // order.
        for (Object o : nodes) {
            FieldNode node = (FieldNode) o;
            // Only the type with the largest weight is kept. A field without weighted types adds
            // nothing, but its children are still visited.
            SqlColumnMapping.getWeightedTypes(node).stream().max(Map.Entry.comparingByValue())
                    .ifPresent(t -> fields.add(new FieldSchema(node.getFieldPath(), t.getKey())));
            if (node.hasChildren()) addFields(node.getChildren(), fields);
        }
    }
}
