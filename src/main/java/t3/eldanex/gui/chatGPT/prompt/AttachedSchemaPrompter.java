/*
 * Builds the AI prompt preview for the attached tab, optionally enriched with field schemas
 * sampled from that tab's collection. Both scheduleSchemaScan and onPromptRequested go through
 * scanAttachedTab. It gets a connection off the calling thread, builds a scan plan and samples it.
 * The sampler callback then stores an inferred SchemaEntry in schemasByCollection under a
 * CollectionKey. onPromptRequested then returns to the SWT thread, rebuilds attachedSchemas from
 * that map and opens the field-selection dialog. Tabs without a collection skip straight to a
 * preview built from the tab and schema context. loadSchemas and exportSchemas round-trip
 * attachedSchemas for persistence, and clearSchemas resets both.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppContext;
import t3.eldanex.gui.chatGPT.ChatPrompts;
import t3.eldanex.gui.chatGPT.schema.CollectionKey;
import t3.eldanex.gui.chatGPT.schema.FieldSchema;
import t3.eldanex.gui.chatGPT.schema.SchemaEntry;
import t3.eldanex.gui.chatGPT.schema.SchemaSet;
import t3.eldanex.gui.prefs.ConnectionSettings;
import t3.mcp.context.AttachedTab;
import t3.mcp.context.TabType;
import t3.utils.settings.ai.AiProviders;
import t3.utils.connman.ConnectionHandle;
import t3.utils.document.DocumentTree;
import t3.utils.document.FieldNode;
import t3.utils.export.SqlColumnMapping;
import t3.utils.export.schema.SchemaSampler;
import t3.utils.export.scan.SchemaScanJob;
import t3.utils.gui.dialogs.DialogUtil;
import t3.utils.sample.model.plan.ScanPlan;
import t3.utils.swt.SwtUtil;

/**
 * Prompt flow for the attached tab: runs schema scans for the attached
 * collection (via {@link TabAttachmentManager}), offers the "select fields"
 * step and shows the finished prompt in a {@link PromptReviewDialog}.
 */
class AttachedSchemaPrompter
{
    /** Upper bound on the number of schema fields inlined into the prompt. */
    private static final int MAX_SCHEMA_FIELDS = 120;

    /**
     * Used as the owner shell for every dialog and checked for disposal before UI work that
     * follows a scan.
     */
    private final Composite parent;
    /**
     * Receives the attach/send enable toggles and input focus, and supplies the user's query text
     * appended to each preview.
     */
    private final PromptComposite host;
    private final TabAttachmentManager tabSource;
    final Runnable onUpdate;

    /** Scanned or loaded schemas, keyed by collection. */
    final Map<CollectionKey, SchemaEntry> schemasByCollection = new HashMap<>();

    /** Collection keys with an in-flight scan; guards against duplicate parallel scans. */
    private final Set<CollectionKey> pendingScans = Collections.synchronizedSet(new HashSet<>());

    /** Current schema set, used for persistence and the field-selection dialog. */
    SchemaSet attachedSchemas;

    AttachedSchemaPrompter(Composite parent, PromptComposite host, TabAttachmentManager tabSource, Runnable onUpdate)
    {
        this.parent = parent;
        this.host = host;
        this.tabSource = tabSource;
        this.onUpdate = onUpdate;
    }

    // --------------------------------------------------------------- schemas

    /** Loads persisted schemas. */
    void loadSchemas(Map stored)
    {
        // A null or empty map leaves the current schemas untouched rather than clearing them.
        if (ObjectUtils.isEmpty(stored)) return;
        this.attachedSchemas = SchemaSet.fromMap(stored);
        // Loaded entries are merged into the map, so keys already cached but absent from the
        // stored data survive.
        this.attachedSchemas.getEntries().forEach(es -> this.schemasByCollection.put(es.getKey(), es));
    }

    /** @return the schemas map for persistence (empty map if none). */
    Map exportSchemas()
    {
        return attachedSchemas != null ? attachedSchemas.toMap() : Collections.emptyMap();
    }

    /** Clears all scanned/loaded schemas. */
    void clearSchemas()
    {
        this.schemasByCollection.clear();
        this.attachedSchemas = null;
    }

    String getSchemaText()
    {
        return this.attachedSchemas != null ? this.attachedSchemas.toText() : "";
    }

    String buildTabContext()
    {
        final AttachedTab tab = this.tabSource.getAttachedTab();
        if (tab == null) return "";
        final StringBuilder sb = new StringBuilder();
        // A null tab type is reported as OTHER, and null names become empty strings.
        sb.append("\n\nAttached tab context:")
          .append("\n- tabName: ").append(StringUtils.defaultString(tab.tabName()))
          .append("\n- tabType: ").append(tab.tabType() != null ? tab.tabType().name() : TabType.OTHER.name())
          .append("\n- connectionName: ").append(StringUtils.defaultString(tab.connectionName()))
          .append("\n- databaseName: ").append(StringUtils.defaultString(tab.databaseName()));
        // The collection line appears only for a non-blank collection name.
        if (StringUtils.isNotBlank(tab.collectionName())) sb.append("\n- collectionName: ").append(tab.collectionName());
        return sb.toString();
    }

    String buildSchemaContext()
    {
        final SchemaEntry schema = findAttachedSchema();
        if (schema == null) return "";
        // Only fields flagged as included are listed; a null field list counts as empty.
        final List<FieldSchema> fields = schema.getFields() == null ? List.of() : schema.getFields().stream().filter(FieldSchema::isIncluded).toList();
        if (fields.isEmpty()) return "";
        final StringBuilder sb = new StringBuilder()
            .append("\n\nSchema for the attached collection '").append(schema.getKey().getCollectionName())
            .append("' (scanned from a sample of recent documents):");
        int i = 0;
        for (final FieldSchema f : fields) {
            // The counter is tested before incrementing. With 125 included fields, fields 1 to 120
            // are written; on the 121st, 120 >= 120 holds, so the line reads "5 more fields
            // omitted" and the loop stops.
            if (i++ >= MAX_SCHEMA_FIELDS) {
                sb.append("\n- (… ").append(fields.size() - MAX_SCHEMA_FIELDS).append(" more fields omitted)");
                break;
            }
            sb.append("\n- ").append(f.getFieldName()).append(": ").append(f.getType());
        }
        return sb.toString();
    }

    /**
     * Starts a background scan for the attached collection, unless the tab is not
     * scannable, its schema is already cached, or a scan for it is in progress.
     */
    void scheduleSchemaScan()
    {
        final AttachedTab tab = this.tabSource.getAttachedTab();
        if (!isScannable(tab)) return;

        final CollectionKey key = toSchemaKey(tab);
        if (key == null) return;

        // An already cached collection is never rescanned from here.
        if (this.schemasByCollection.containsKey(key)) return;
        // Set.add returns false when the key is already present, so only one caller can claim a
        // scan for a key.
        if (!this.pendingScans.add(key)) return;

        // The key is released on success and on failure alike, so a failed scan can be retried
        // later. The schema itself is stored by the sampler callback, not here.
        scanAttachedTab(tab).whenComplete((v, ex) -> {
            this.pendingScans.remove(key);
            if (ex != null) Logger.error(ex, "Schema scan for attached tab failed");
        });
    }

    private SchemaEntry findAttachedSchema()
    {
        final AttachedTab tab = this.tabSource.getAttachedTab();
        if (tab == null) return null;
        final CollectionKey key = toSchemaKey(tab);
        return key == null ? null : this.schemasByCollection.get(key);
    }

    /**
     * Resolves the schema identity for an {@link AttachedTab}, or {@code null} when
     * the tab lacks a valid connection id or collection name. The connection id must
     * parse to a UUID (see {@link TabSerializer#parseUuid(String)}).
     */
    private CollectionKey toSchemaKey(AttachedTab tab)
    {
        final Optional uuid = TabSerializer.parseUuid(tab.connectionId());
        if (uuid.isEmpty() || StringUtils.isBlank(tab.collectionName())) return null;
        // A blank connection name becomes an empty string, the same default scanSource uses, so
        // keys built in both places compare equal.
        return new CollectionKey((UUID) uuid.get(), StringUtils.defaultString(tab.connectionName()), tab.databaseName(), tab.collectionName());
    }

    // ------------------------------------------------------ field selection

    void onPromptRequested()
    {
        final AttachedTab tab = this.tabSource.getAttachedTab();
        // Without an attached tab or collection, no scan runs and the preview is shown directly.
        if (tab == null || !this.tabSource.hasCollection(tab))
        {
            showPromptWithoutFields();
            return;
        }

        // Attach and send stay disabled while the scan runs. Both the success and error paths
        // below re-enable them.
        this.host.disableAttach();
        this.host.disableSend();

        // The continuation is posted to the SWT thread because it opens dialogs and touches
        // widgets.
        scanAttachedTab(tab).thenRun(() -> SwtUtil.asyncExec(() -> {
            if (SwtUtil.isDisposed(this.parent)) return;
            openFieldSelection();
            this.host.enableAttach();
            this.host.enableSend();
        })).exceptionally(ex -> {
            Logger.error(ex);
            SwtUtil.asyncExec(() -> {
                if (!SwtUtil.isDisposed(this.parent))
                {
                    DialogUtil.showError(this.parent.getShell(), "Error", ex.getMessage());
                }
                this.host.enableAttach();
                this.host.enableSend();
            });
            return null;
        });
    }

    private void openFieldSelection()
    {
        // The map can be empty when the tab was not scannable, because scanAttachedTab then
        // completes with null.
        if (this.schemasByCollection.isEmpty())
        {
            showPromptWithoutFields();
            return;
        }

        // Rebuilt from every cached collection, not only the attached one, so the dialog can show
        // all scanned schemas.
        resetSchemaSet();
        // allMatch on an empty stream is true, but the map was checked as non-empty above, so at
        // least one entry is tested.
        if (this.attachedSchemas.getEntries().stream().allMatch(s -> s.getFieldNodes().isEmpty()))
        {
            DialogUtil.showWarning(this.parent.getShell(), "No fields available",
                "There are no fields available in the selected collection to configure prompt data.");
            return;
        }

        // The same copy is passed in both argument positions. showPromptWithFields is called with
        // the set the dialog produces.
        final SchemaSet initial = this.attachedSchemas.copy();
        new PrompterFieldSelectionDialog(this, this.parent.getShell(), initial, this::showPromptWithFields, initial).open();
        this.host.focusInput();
    }

    /** Rebuilds {@link #attachedSchemas} from the live schema map. */
    private void resetSchemaSet()
    {
        this.attachedSchemas = new SchemaSet(new ArrayList<>(this.schemasByCollection.values()));
    }

    private void showPromptWithFields(SchemaSet schemas)
    {
        // Uses the schema set chosen in the dialog rather than the attached collection's cached
        // schema.
        final String promptContext = ChatPrompts.getSystemPrompt(GlobalAiHelpComposite.class)
            + buildTabContext() + schemas.toPromptContext();
        final String preview = promptContext + "\n\n" + this.host.getQuery();
        showPromptDialog(preview);
    }

    private void showPromptWithoutFields()
    {
        // Schema context here comes from buildSchemaContext: the attached collection's included
        // fields only, capped at MAX_SCHEMA_FIELDS.
        final String promptContext = ChatPrompts.getSystemPrompt(GlobalAiHelpComposite.class)
            + buildTabContext() + buildSchemaContext();
        final String preview = promptContext + "\n\n" + this.host.getQuery();
        showPromptDialog(preview);
    }

    private void showPromptDialog(String promptText)
    {
        // The provider name is read when the dialog opens, so it reflects the currently active
        // provider.
        final String message = "The following prompt will be sent to "
            + AiProviders.getInstance().getActiveProvider().getProviderName()
            + " to generate a response based on your input:";
        new PromptReviewDialog(this.parent.getShell(), message, promptText).open();
    }

    // ------------------------------------------------------------- scanning

    private CompletableFuture<?> scanAttachedTab(AttachedTab tab)
    {
        // A non-scannable tab completes normally, so callers proceed rather than take the error
        // path.
        if (!isScannable(tab)) return CompletableFuture.completedFuture(null);

        final Optional uuid = TabSerializer.parseUuid(tab.connectionId());
        // A connection id that does not parse to a UUID fails the future. onPromptRequested turns
        // that into an error dialog.
        if (uuid.isEmpty()) return CompletableFuture.failedFuture(new IllegalStateException("Invalid connection for selected tab source."));

        // Settings are read on the calling thread before the work moves to the async stage.
        final ConnectionSettings settings = ChatPrompts.getConnectionSettings();

        // supplyAsync without an executor runs on the common ForkJoinPool, keeping the connection
        // lookup off the UI thread.
        return CompletableFuture
            .supplyAsync(() -> AppContext.getInstance().getConnectionManager().getConnection((UUID) uuid.get(), false))
            .thenCompose(handle -> scanSource(tab, (UUID) uuid.get(), handle, settings));
    }

    private boolean isScannable(AttachedTab tab)
    {
        if (tab == null) return false;
        if (StringUtils.isBlank(tab.connectionId())) return false;
        return this.tabSource.hasCollection(tab);
    }

    private CompletableFuture<?> scanSource(AttachedTab tab, UUID connectionId,
                                                      ConnectionHandle handle, ConnectionSettings settings)
    {
        // A null handle means no connection was obtained, and it fails the future with a
        // user-facing message.
        if (handle == null) return CompletableFuture.failedFuture(new IllegalStateException("Unable to connect to the selected tab source."));

        final ScanPlan plan = new SchemaScanJob(connectionId, tab.databaseName(), tab.collectionName()).createPlan(handle, settings);

        return new SchemaSampler()
            .sample(plan, (root, progress, count) -> {
                // Drop the result if the source tab changed before it arrived.
                final AttachedTab current = this.tabSource.getAttachedTab();
                // Results for a tab that is no longer attached are discarded, so a slow scan
                // cannot store data for a tab the user has left.
                if (current == null || !Objects.equals(current.tabId(), tab.tabId())) return;

                final List fields = inferFieldTypes((DocumentTree) root);
                final CollectionKey key
                    = new CollectionKey(connectionId, StringUtils.defaultString(tab.connectionName()), tab.databaseName(), tab.collectionName());
                final SchemaEntry schema = new SchemaEntry(key, fields);
                final SchemaEntry existing = this.schemasByCollection.get(key);
                // Carries the previous included-field selection onto the fresh entry, so
                // rescanning does not reset the user's choices.
                if (existing != null) ChatPrompts.restoreSelection(schema, existing.getFieldNames(true));
                this.schemasByCollection.put(key, schema);
            }, ex -> { throw new RuntimeException((Throwable) ex); });
    }

    /** Walks the sampled document tree, emitting one {@link FieldSchema} per field
     * that has weighted types, typed by its highest-weighted type. */
    private List inferFieldTypes(DocumentTree root)
    {
        // Despite the name, pop takes from the head and addAll appends to the tail. The deque
        // therefore behaves as a queue, and fields come out level by level, top-level first.
        final Deque stack = new ArrayDeque<>(root.getChildren());
        final List result = new ArrayList<>();
        while (!stack.isEmpty())
        {
            final FieldNode node = (FieldNode) stack.pop();
            final List weighted = SqlColumnMapping.getWeightedTypes(node);
            Map.Entry dominant = null;
            for (final Map.Entry e : (List<Map.Entry>) weighted)
            {
                // The comparison is strict, so on equal weights the first type listed wins. With
                // weights string 0.6 and int 0.4, the field is typed string.
                if (dominant == null || (Double) e.getValue() > (Double) dominant.getValue()) dominant = e;
            }
            // A node with no weighted types gets no FieldSchema, but its children are still
            // visited below.
            if (dominant != null)
            {
                result.add(new FieldSchema(node.getFieldPath(), dominant.getKey().toString()));
            }
            if (node.hasChildren()) stack.addAll(node.getChildren());
        }
        return result;
    }
}
