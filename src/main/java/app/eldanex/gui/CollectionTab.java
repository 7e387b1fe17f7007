/*
 * Builds a five-column grid holding the query bar, a status line with previous and next batch
 * buttons, and the documents panel across all five columns. Run, Enter in a text field, the batch
 * buttons and refresh all go through executeQuery. It parses the three text fields, works out how
 * many documents to fetch, runs find on a NamedThread and hands the result to the UI thread with
 * asyncExec. showResults then records lastBatchSize and lastOffset, which paging and refresh
 * reuse. Edits reported by the documents panel reach writeChange, and reload requests reach
 * reloadDocument; both call the driver directly on the thread that calls them.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bson.BsonDocument;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import app.utils.docsview.ChangeEvent;
import app.utils.docsview.DocsViewPanel;
import app.utils.docsview.DocumentView;
import app.utils.docsview.ViewContext;
import t3.utils.NamedThread;
import t3.utils.bson.DocumentConverter;
import t3.utils.bson.query.parser.QueryParser;
import t3.utils.connman.ConnectionHandle;
import t3.utils.docsview.tableview.DocumentList;
import t3.utils.document.DiffLeaf;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldNode;
import t3.utils.parse.ParseException;
import t3.utils.widgets.editor.EditorArea;
import t3.utils.widgets.editor.EditorTab;

/**
 * A tab on one collection: a query bar (filter, projection, sort, skip, limit) whose find runs
 * through the connection's driver, and the documents found, a batch at a time. Edits made to the
 * documents are written back to the collection.
 */
public class CollectionTab extends EditorTab {

    private final ConnectionHandle connection;
    private final String database;
    private final String collection;
    private final Text filterText;
    private final Text projectionText;
    private final Text sortText;
    private final Spinner skipSpinner;
    private final Spinner limitSpinner;
    private final Button runButton;
    private final Button previousButton;
    private final Button nextButton;
    private final Label statusLabel;
    private final DocsViewPanel docsPanel;
    /**
     * Batch size and offset of the last result shown; the offset counts from the Skip value, not
     * from the start of the collection.
     */
    private int lastBatchSize;
    private int lastOffset;
    /**
     * Set before the find thread starts and cleared by finishRun on the UI thread, so at most one
     * find from this tab is in flight.
     */
    private boolean running;

    public CollectionTab(final EditorArea area, final ConnectionHandle connection, final String database, final String collection) {
        super(area, collection);
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        // Lets refresh work before any Run: it then fetches the first batch at the connection's
        // batch size.
        this.lastBatchSize = getBatchSize();

        final Composite panel = new Composite(content, SWT.NONE);
        panel.setLayout(new GridLayout(5, false));
        filterText = field(panel, "Filter", "{ }", 3);
        runButton = new Button(panel, SWT.PUSH);
        runButton.setText("Run");
        runButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        // Run always starts over at offset 0 with the connection's current batch size, not with
        // lastBatchSize.
        runButton.addListener(SWT.Selection, e -> executeQuery(getBatchSize(), 0, false));
        projectionText = field(panel, "Projection", "{ }", 1);
        sortText = field(panel, "Sort", "{ }", 2);
        skipSpinner = spinner(panel, "Skip");
        limitSpinner = spinner(panel, "Limit");

        statusLabel = new Label(panel, SWT.WRAP);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        previousButton = new Button(panel, SWT.PUSH);
        previousButton.setText("< Previous batch");
        // Steps back one batch, clamped at 0: with lastOffset 30 and batch 50 it asks for offset
        // 0.
        previousButton.addListener(SWT.Selection, e -> executeQuery(lastBatchSize, Math.max(0, lastOffset - lastBatchSize), false));
        nextButton = new Button(panel, SWT.PUSH);
        nextButton.setText("Next batch >");
        // Steps forward one batch: lastOffset 50 with batch 50 asks for offset 100; executeQuery
        // still stops at the limit.
        nextButton.addListener(SWT.Selection, e -> executeQuery(lastBatchSize, lastOffset + lastBatchSize, false));
        // Both stay disabled until showResults decides from a real result whether a previous or
        // next batch exists.
        previousButton.setEnabled(false);
        nextButton.setEnabled(false);

        docsPanel = new DocsViewPanel(panel, ViewContext.COLLECTION);
        docsPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
        // The panel calls back into this tab for reloads and edits, so both use this tab's
        // connection, database and collection.
        docsPanel.setReloader(this::reloadDocument);
        docsPanel.setChangeListener(this::writeChange);
        showStatus("Set the query and press Run (or Enter).", false);
        // The tab's item shows the content already, so what was added to it is laid out here.
        content.layout(true, true);
    }

    private Text field(final Composite panel, final String label, final String message, final int span) {
        new Label(panel, SWT.NONE).setText(label + ":");
        final Text text = new Text(panel, SWT.BORDER | SWT.SINGLE);
        text.setMessage(message);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
        // DefaultSelection fires on Enter in a single-line text, which starts a fresh query just
        // like Run.
        text.addListener(SWT.DefaultSelection, e -> executeQuery(getBatchSize(), 0, false));
        return text;
    }

    private Spinner spinner(final Composite panel, final String label) {
        new Label(panel, SWT.NONE).setText(label + ":");
        final Spinner spinner = new Spinner(panel, SWT.BORDER);
        spinner.setMinimum(0);
        // The value 0 of the Limit spinner means no limit in executeQuery and showResults.
        spinner.setMaximum(Integer.MAX_VALUE);
        return spinner;
    }

    /**
     * The connection's batch size, or 50 without connection settings.
     */
    int getBatchSize() {
        // Only a positive setting counts; a zero or negative batch size, or missing settings,
        // falls back to 50.
        if (connection != null && connection.getSettings() != null && connection.getSettings().getBatchSize() > 0) {
            return connection.getSettings().getBatchSize();
        }
        return 50;
    }

    public void setFilter(final String filter) {
        filterText.setText(filter == null ? "" : filter);
    }

    public void setProjection(final String projection) {
        projectionText.setText(projection == null ? "" : projection);
    }

    public void setSort(final String sort) {
        sortText.setText(sort == null ? "" : sort);
    }

    public void setSkip(final int skip) {
        skipSpinner.setSelection(skip);
    }

    public void setLimit(final int limit) {
        limitSpinner.setSelection(limit);
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    public ConnectionHandle getConnection() {
        return connection;
    }

    /**
     * Runs find with the query bar's fields and shows up to batchSize documents starting offset
     * documents after the skip, never past the limit. With append, the documents are added to
     * those shown. Query text that does not parse is reported in the tab and nothing runs.
     */
    public void executeQuery(final int batchSize, final int offset, final boolean append) {
        // A second request while a find runs is dropped silently rather than queued.
        if (running || content.isDisposed()) {
            return;
        }
        // The fields are parsed in order and the first one that fails stops the run; its message
        // carries the field name added by parse.
        final QueryParser parser = new QueryParser();
        final BsonDocument filter;
        final BsonDocument projection;
        final BsonDocument sort;
        try {
            filter = parse(parser, filterText, "Filter");
            projection = parse(parser, projectionText, "Projection");
            sort = parse(parser, sortText, "Sort");
        } catch (ParseException ex) {
            showStatus(ex.getMessage(), true);
            return;
        }
        final int skip = skipSpinner.getSelection();
        final int limit = limitSpinner.getSelection();
        // Under a limit only what is left of it is fetched: limit 120, batch 50 and offset 100
        // give min(50, 20) = 20; limit 0 gives the full batch.
        final int count = limit > 0 ? Math.min(batchSize, limit - offset) : batchSize;
        // Reached when the offset is at or past the limit, for example Next after a batch that
        // ended exactly at the limit.
        if (count <= 0) {
            showStatus("The limit of " + limit + " documents is reached.", false);
            return;
        }
        // Run is disabled along with the flag, and finishRun restores both on success and on
        // failure.
        running = true;
        runButton.setEnabled(false);
        showStatus("Running find on " + database + "." + collection + "...", false);
        final Display display = content.getDisplay();
        final long start = System.currentTimeMillis();
        new NamedThread(() -> {
            try {
                // The server-side skip is the Skip field plus the page offset: Skip 10 at offset
                // 50 skips 60 documents.
                final List<DiffLeaf> found = find(filter, projection, sort, skip + offset, count);
                // Widgets are only touched on the display thread; the elapsed time covers the
                // query, reading the cursor and the hand-off.
                display.asyncExec(() -> showResults(found, batchSize, offset, count, append, System.currentTimeMillis() - start));
            } catch (RuntimeException ex) {
                Logger.warn(ex, "Find on {}.{} failed", database, collection);
                display.asyncExec(() -> {
                    finishRun();
                    showStatus("Find failed: " + ex.getMessage(), true);
                });
            }
        }, "find " + database + "." + collection).start();
    }

    /**
     * Prefixes the parser's message with the field name, such as "Sort: ...", and keeps the
     * original exception as the cause.
     */
    private static BsonDocument parse(final QueryParser parser, final Text text, final String name) throws ParseException {
        try {
            return parser.parse(text.getText(), false);
        } catch (ParseException ex) {
            throw new ParseException(name + ": " + ex.getMessage(), ex);
        }
    }

    private List<DiffLeaf> find(final BsonDocument filter, final BsonDocument projection, final BsonDocument sort, final int skip, final int count) {
        // Limit and batch size are both count, so the cursor is sized to exactly the slice asked
        // for.
        final FindIterable<Document> iterable = getMongoCollection().find(filter)
                .projection(projection)
                .sort(sort)
                .skip(skip)
                .limit(count)
                .batchSize(count);
        final List<DiffLeaf> documents = new ArrayList<>();
        // Iterating runs the query and drains the cursor, converting each document into the tree
        // form the panel shows.
        for (Document document : iterable) {
            documents.add(DocumentConverter.toDiffLeaf(document));
        }
        return documents;
    }

    private MongoCollection<Document> getMongoCollection() {
        // The collection is looked up from the connection on every call; nothing is cached in the
        // tab.
        return connection.getDatabase(database).getCollection(collection);
    }

    private void showResults(final List<DiffLeaf> found, final int batchSize, final int offset, final int count, final boolean append, final long millis) {
        // Called before the disposal check so the running flag is reset even when the tab has
        // closed.
        finishRun();
        if (content.isDisposed()) {
            return;
        }
        // With append the new documents follow those already shown; otherwise they replace them.
        final List<DiffLeaf> documents = new ArrayList<>(append ? docsPanel.getDocuments() : List.of());
        documents.addAll(found);
        docsPanel.setDocuments(new DocumentList(database + "." + collection, documents));
        lastBatchSize = batchSize;
        lastOffset = offset;
        final int limit = limitSpinner.getSelection();
        previousButton.setEnabled(offset > 0);
        // Next is offered only when a full batch came back, since a shorter one means the results
        // ran out, and when the limit is not yet reached: limit 120, offset 100 and count 20 give
        // 120, which is not below 120, so it stays off.
        nextButton.setEnabled(found.size() == count && (limit == 0 || offset + count < limit));
        // The range is one-based: offset 50 with 20 documents found shows "Documents 51-70".
        showStatus(found.isEmpty() ? "No documents found (" + millis + " ms)."
                : "Documents " + (offset + 1) + "-" + (offset + found.size()) + " (" + millis + " ms).", false);
    }

    private void finishRun() {
        running = false;
        // The tab can close while the find runs, leaving a disposed button by the time the result
        // arrives.
        if (!runButton.isDisposed()) {
            runButton.setEnabled(true);
        }
    }

    private void showStatus(final String text, final boolean error) {
        // Status can be set from async callbacks after the tab has closed, so disposal is checked
        // first.
        if (statusLabel.isDisposed()) {
            return;
        }
        statusLabel.setText(text);
        statusLabel.setForeground(statusLabel.getDisplay().getSystemColor(error ? SWT.COLOR_RED : SWT.COLOR_WIDGET_FOREGROUND));
        // Relayout is needed because the label wraps and new text can change its height.
        statusLabel.getParent().layout(true);
    }

    public String getStatus() {
        return statusLabel.getText();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The document as the collection holds it now, read by its _id with the tab's projection;
     * null when it is gone or cannot be read.
     */
    private DiffLeaf reloadDocument(final DiffLeaf record) {
        try {
            // The projection is read from the field as it is now, which can differ from the one
            // the shown batch was found with.
            final Object id = record.resolveValue("_id");
            final BsonDocument projection = new QueryParser().parse(projectionText.getText(), false);
            final Document document = getMongoCollection().find(Filters.eq("_id", id)).projection(projection).first();
            return document == null ? null : DocumentConverter.toDiffLeaf(document);
        } catch (ParseException | MongoException ex) {
            showStatus("Refresh failed: " + ex.getMessage(), true);
            return null;
        }
    }

    /**
     * Writes a change of the shown documents to the collection. A changed field is set (or unset
     * when the change removed it) by its path, so fields the projection left out stay as they
     * are.
     */
    void writeChange(final ChangeEvent event) {
        final DiffLeaf record = event.getRecord();
        try {
            final MongoCollection<Document> target = getMongoCollection();
            // ADDED inserts and REMOVED deletes by _id; every other kind is taken as a change to
            // one field.
            switch (event.getKind()) {
                case ADDED: {
                    final Document document = DocumentConverter.toDocument(record);
                    target.insertOne(document);
                    // insertOne leaves the _id it stored in document. When the record had none,
                    // that _id is put first in the record so later updates and deletes can match
                    // it. This only happens for a DocumentNode.
                    if (record.getChild("_id") == null && record instanceof DocumentNode) {
                        ((DocumentNode) record).insert(0, DocumentConverter.toNode("_id", document.get("_id")));
                    }
                    break;
                }
                case REMOVED:
                    target.deleteOne(Filters.eq("_id", record.resolveValue("_id")));
                    break;
                default: {
                    // A dotted path such as "address.city" lets $set and $unset reach a nested
                    // field without rewriting its parent.
                    final String path = event.getField().getQualifiedName();
                    // Null here means the change removed the field; $unset ignores the value, so
                    // "" is only a placeholder.
                    final FieldNode current = record.resolve(path);
                    final Document update = current == null
                            ? new Document("$unset", new Document(path, ""))
                            : new Document("$set", new Document(path, DocumentConverter.toValue(current)));
                    // Matches by _id, so at most one document changes.
                    target.updateOne(Filters.eq("_id", record.resolveValue("_id")), update);
                }
            }
            showStatus("Saved to " + database + "." + collection + ".", false);
        } catch (MongoException ex) {
            Logger.warn(ex, "Writing a change to {}.{} failed", database, collection);
            // No undo may build on a change the collection does not hold (undoing a refused
            // insert would delete the document that holds its _id): the edit history is dropped
            // with the documents shown again, less a refused new one, and a document whose change
            // was refused as the collection holds it.
            final List<DiffLeaf> documents = new ArrayList<>(docsPanel.getDocuments());
            // The record is found by identity. A refused insert becomes null, and any other
            // refused change is replaced by a fresh read, which is also null when the document is
            // gone or unreadable.
            documents.replaceAll(document -> document != record ? document
                    : event.getKind() == ChangeEvent.Kind.ADDED ? null : reloadDocument(record));
            // Drops both the refused new document and any document that could not be read back.
            documents.removeIf(Objects::isNull);
            docsPanel.setDocuments(new DocumentList(database + "." + collection, documents));
            showStatus("Could not save the change: " + ex.getMessage(), true);
        }
    }

    @Override
    public DocumentView getDocumentView() {
        return docsPanel;
    }

    @Override
    public boolean canRefresh() {
        // Always true, since refresh needs nothing more than the last batch's size and offset.
        return true;
    }

    /**
     * Runs the query again for the batch shown.
     */
    @Override
    public void refresh() {
        // Replaces the shown documents rather than appending; like any other call, it is dropped
        // while a find runs.
        executeQuery(lastBatchSize, lastOffset, false);
    }

    public DocsViewPanel getDocsPanel() {
        return docsPanel;
    }
}
