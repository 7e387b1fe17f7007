/*
 * Drives CompareView against an in-memory MongoDB server on a loopback port. One server and one
 * connection serve the whole class, and both collections live in database "shop". Before each test
 * the collections are reseeded and a new shell is created. open builds the view with a match rule,
 * by default the _id path, and its overrides record messages and errors in a list instead of
 * showing them. waitIdle then pumps the SWT event loop until the view is no longer busy. The tests
 * then check rows, statuses, labels and selections, and the documents that the sync and delete
 * actions left in the collections.
 */
package app.diff.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoCollection;

import app.diff.match.DiffLoader;
import app.diff.match.FieldMatchRule;
import app.diff.match.MatchType;
import app.diff.match.QuerySpec;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.diff.compare.task.ComparisonTask;
import t3.utils.binding.Binding;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.model.ConnectionDefinition;
import t3.utils.document.DiffStatus;
import t3.utils.document.FieldNode;

/**
 * The compare tab's jobs against the in-process MongoDB server: comparing two collections,
 * the match results, and the writes of the sync actions.
 */
class CompareViewTest {

    /**
     * These static fields are set once in startServer and shared by every test. The tests reseed
     * the collections, so no test depends on what another one wrote.
     */
    static MongoServer server;
    static ConnectionHandle connection;
    static MongoCollection<Document> source;
    static MongoCollection<Document> target;

    /**
     * These fields are per test. messages gathers the text that showMessage and showError would
     * have displayed, and tests compare it exactly.
     */
    Shell shell;
    CompareView view;
    final List<String> messages = new ArrayList<>();

    @BeforeAll
    static void startServer() throws Exception {
        server = new MongoServer(new MemoryBackend());
        InetSocketAddress address = server.bind();
        // The connection definition is built from JSON in memory, with a random id and the port
        // the server was bound to.
        String json = "[{\"id\": \"" + UUID.randomUUID() + "\", \"name\": \"Test\", \"host\": \"127.0.0.1\", \"port\": " + address.getPort() + "}]";
        connection = new ConnectionHandle(ConnectionDefinition.load(new StringReader(json)).get(0));
        connection.connect();
        // Both collections come from the same connection, which open passes as the source and the
        // target handle.
        source = connection.getDatabase("shop").getCollection("source");
        target = connection.getDatabase("shop").getCollection("target");
    }

    @AfterAll
    static void stopServer() {
        connection.close();
        // The client connection is closed before the server is stopped.
        server.shutdownNow();
    }

    /**
     * Pair 1 is identical, 2 differs in a scalar, array elements and a source-only field, 3 is
     * source-only, 4 target-only, 5 differs in a scalar.
     */
    @BeforeEach
    void seed() {
        // The collections are dropped and refilled so that each test starts from the same five
        // pairs, however earlier tests wrote to them. In pair 2 the tags arrays pair by index:
        // index 1 is y vs z, and index 2 (w) has no target element.
        source.drop();
        target.drop();
        source.insertMany(List.of(doc(1, "a", 1), doc(2, "b", 1).append("tags", List.of("x", "y", "w")).append("extra", true), doc(3, "c", 1),
                doc(5, "e", 1)));
        target.insertMany(List.of(doc(1, "a", 1), doc(2, "b", 2).append("tags", List.of("x", "z")), doc(4, "d", 1), doc(5, "e", 2)));
        // Each test gets a fresh shell, and close disposes it along with the view built on it.
        shell = new Shell(Display.getDefault());
    }

    @AfterEach
    void close() {
        shell.dispose();
    }

    static Document doc(int id, String name, int qty) {
        return new Document("_id", id).append("name", name).append("qty", qty);
    }

    /**
     * The source filter is always empty, and the target filter comes from the caller. With no
     * rules given, documents are matched on the _id path.
     */
    CompareView open(String targetFilter, FieldMatchRule... rules) {
        view = new CompareView(shell, connection, new QuerySpec("shop", "source", ""), connection, new QuerySpec("shop", "target", targetFilter),
                rules.length == 0 ? List.of(new FieldMatchRule("_id", MatchType.ABSOLUTE_PATH)) : List.of(rules)) {
            @Override
            public void showMessage(String title, String text) {
                messages.add(text);
            }

            @Override
            public void showError(String title, Throwable cause) {
                // An error still calls finishOperation, and is then recorded as "title: message",
                // with an empty message when the cause is null.
                finishOperation();
                messages.add(title + ": " + (cause == null ? "" : cause.getMessage()));
            }
        };
        // compare starts background work, so rows can only be read after waitIdle.
        view.compare();
        waitIdle();
        return view;
    }

    /**
     * confirm always returns true, so any question an action asks is answered yes without a
     * dialog.
     */
    ActionHost actions() {
        return new ActionHost(view, new ItemNameSet()) {
            @Override
            boolean confirm(String title, String question) {
                return true;
            }
        };
    }

    /** Runs the UI loop until the view's background reads and writes are done. */
    void waitIdle() {
        // Each pass dispatches every queued UI event and then sleeps 20 ms. Passes repeat while
        // view.busy is set, for at most 10 seconds, and the do-while makes at least one pass.
        // Reaching the limit does not fail the test here; the asserts that follow do.
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + 10000;
        do {
            while (display.readAndDispatch()) {
                // handle everything queued
            }
            sleep();
        } while (view.busy && System.currentTimeMillis() < end);
        // One more drain handles UI work that the final background task queued just before busy
        // cleared.
        while (display.readAndDispatch()) {
            // and what the last task queued
        }
    }

    static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than swallowed.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * This returns the row whose task has the id on either side, or null when none does. Calling
     * equals on the Integer keeps a null id on a one-sided row from matching.
     */
    TreeView.Row row(int id) {
        for (TreeView.Row row : view.rows) {
            if (Integer.valueOf(id).equals(row.task.getSourceId()) || Integer.valueOf(id).equals(row.task.getTargetId())) {
                return row;
            }
        }
        return null;
    }

    void select(DiffPane pane, Object... nodes) {
        // The pane's side is made the selected side first, then the nodes are selected in its
        // tree, with reveal set to true.
        view.selectSide(pane.side);
        pane.getTreeHolder().setSelection(new StructuredSelection(nodes), true);
    }

    @Test
    void pairsAreComparedColouredAndLinked() {
        open("");

        // Rows follow the source documents in insertion order (ids 1, 2, 3, 5), then the
        // target-only document 4. That gives identical, differing, source-only, differing,
        // target-only.
        assertEquals(List.of(DiffStatus.IDENTICAL, DiffStatus.DIFFERING, DiffStatus.SOURCE_ONLY, DiffStatus.DIFFERING, DiffStatus.TARGET_ONLY),
                view.rows.stream().map(r -> r.task.getStatus()).toList());
        FieldNode qty = row(2).sides.getSource().getChild("qty");
        FieldNode tag = row(2).sides.getSource().getChild("tags").resolve("1");
        FieldNode extra = row(2).sides.getSource().getChild("extra");
        assertEquals(DiffStatus.DIFFERING_SOURCE_SIDE, qty.getMergeMode());
        assertEquals(DiffStatus.DIFFERING_TARGET_SIDE, qty.getLinked().getMergeMode());
        assertEquals(DiffStatus.DIFFERING_SOURCE_SIDE, tag.getMergeMode());
        assertEquals(DiffStatus.SOURCE_ONLY_SOURCE_SIDE, extra.getMergeMode());
        // The source-only field extra gets a counterpart node in the target tree, bound to TARGET.
        assertSame(row(2).sides.getTarget().getChild("extra"), extra.getLinked());
        assertEquals(Binding.TARGET, extra.getLinked().getBinding());
        // A side with no matched document shows a placeholder root with this name.
        assertEquals("No target document matched", row(3).sides.getTarget().getName());

        DelegatingStyledCellLabelProvider labels = (DelegatingStyledCellLabelProvider) view.targetPane.getTreeHolder().getLabelProvider();
        DiffStyledLabelProvider colours = (DiffStyledLabelProvider) labels.getStyledStringProvider();
        assertEquals(DiffStatus.DIFFERING_TARGET_SIDE.getSyncColour(), colours.getBackground(qty.getLinked()));
        // Placeholder nodes render as empty text, scalars as "name: value", and arrays by element
        // count: the target tags [x, z] reads as two elements.
        assertEquals("", colours.getStyledText(extra.getLinked()).getString());
        assertEquals("qty: 1", colours.getStyledText(qty).getString());
        assertEquals("tags: [ 2 elements ]", colours.getStyledText(row(2).sides.getTarget().getChild("tags")).getString());

        // A click on a source node selects its counterpart in the target tree.
        view.sourcePane.getTreeHolder().expandAll();
        // expandAll creates the child items. Top item 1 is pair 2's document, and its third child
        // (index 2, after _id and name) is qty. setSelection on an SWT tree does not send a
        // Selection event, so the click is sent by hand.
        Tree tree = view.sourcePane.getTreeHolder().getTree();
        view.selectSide(Binding.SOURCE);
        tree.setSelection(tree.getItem(1).getItem(2));
        Event click = new Event();
        click.item = tree.getItem(1).getItem(2);
        tree.notifyListeners(SWT.Selection, click);
        assertEquals(List.of(qty.getLinked()), ((IStructuredSelection) view.targetPane.getTreeHolder().getSelection()).toList());
        // With only a field selected, the copy and delete buttons stay disabled.
        assertTrue(!view.copyButton.getEnabled() && !view.deleteButton.getEnabled());
    }

    @Test
    void matchResultsShowARowPerMatchValueWithItsPairs() {
        // Document 6 gives the name "a" a second target document, so matching on name pairs source
        // document 1 with target documents 1 and 6.
        target.insertOne(doc(6, "a", 1));
        open("", new FieldMatchRule("name", MatchType.ABSOLUTE_PATH));

        Tree results = view.results.viewer.getTree();
        assertEquals("name", results.getColumn(1).getText());
        assertEquals("Differing", results.getItem(0).getText(0));
        // The match value is shown in its quoted JSON form.
        assertEquals("\"a\"", results.getItem(0).getText(1));
        assertEquals("2", results.getItem(0).getText(2));
        assertEquals("Source only", results.getItem(2).getText(0));
        // Documents are paired on the name, not the _id.
        assertEquals(2, row(2).task.getTargetId());
        // A row opened by the click that focuses the table stays open when the focus re-reads the pairs.
        view.results.viewer.setExpandedState(results.getItem(0).getData(), true);
        // FocusIn makes the view read the pairs again. The row expanded just before must still be
        // open once that work is done.
        results.notifyListeners(SWT.FocusIn, new Event());
        waitIdle();
        assertTrue(results.getItem(0).getExpanded());
    }

    @Test
    void syncWritesTheSelectedDocumentsToTheTarget() {
        open("");
        // The source documents of pairs 2 (differing) and 3 (source-only) are selected together,
        // so both an update and an insert happen in one sync.
        select(view.sourcePane, row(2).sides.getSource(), row(3).sides.getSource());

        actions().fillCopyDocument(Binding.TARGET);
        waitIdle();

        assertEquals(source.find(new Document("_id", 2)).first(), target.find(new Document("_id", 2)).first());
        assertEquals(source.find(new Document("_id", 3)).first(), target.find(new Document("_id", 3)).first());
        // A single message reports the count of both documents.
        assertEquals(List.of("Synchronized 2 documents from source to target."), messages);
        assertEquals(DiffStatus.IDENTICAL, row(2).task.getStatus());
        assertEquals(DiffStatus.IDENTICAL, row(3).task.getStatus());
    }

    @Test
    void syncReportsADocumentWhoseIdIsTaken() {
        // The target already holds _id 3, but the target filter hides it, so the view shows pair 3
        // as source-only and copying it collides on _id.
        target.insertOne(doc(3, "hidden", 9));
        open("{ name: { $ne: 'hidden' } }");
        select(view.sourcePane, row(3).sides.getSource(), row(5).sides.getSource());

        actions().fillCopyDocument(Binding.TARGET);
        waitIdle();

        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("Failed to synchronize document: 1 document couldn't be synchronized because another document"
                + " with the same _id\nalready existed in the target collection."), messages.get(0));
        // The hidden document is left untouched, while document 5 was still written (its qty went
        // from 2 to 1). Only the one failure is reported.
        assertEquals("hidden", target.find(new Document("_id", 3)).first().get("name"));
        assertEquals(1, target.find(new Document("_id", 5)).first().get("qty"));
    }

    @Test
    void copyFieldWritesOneFieldIntoTheTargetDocument() {
        open("");
        select(view.sourcePane, row(2).sides.getSource().getChild("qty"));

        // Only qty is written: tags keeps the target's own [x, z], and the pair stays differing
        // because tags and extra still differ.
        actions().fillCopyField(Binding.TARGET);
        waitIdle();

        Document written = target.find(new Document("_id", 2)).first();
        assertEquals(1, written.get("qty"));
        assertEquals(List.of("x", "z"), written.get("tags"));
        assertEquals(DiffStatus.IDENTICAL, row(2).sides.getSource().getChild("qty").getMergeMode());
        assertEquals(DiffStatus.DIFFERING, row(2).task.getStatus());
        assertTrue(messages.isEmpty(), messages.toString());

        // A target document deleted meanwhile takes nothing: the pairs are read again, with no error.
        target.deleteOne(new Document("_id", 5));
        select(view.sourcePane, row(5).sides.getSource().getChild("qty"));
        actions().fillCopyField(Binding.TARGET);
        waitIdle();
        assertTrue(messages.isEmpty(), messages.toString());
        assertEquals(DiffStatus.SOURCE_ONLY, row(5).task.getStatus());
    }

    @Test
    void deleteTargetRemovesTheSelectedTargetDocument() {
        open("");
        select(view.targetPane, row(4).sides.getTarget());

        actions().deleteTarget(Binding.TARGET);
        waitIdle();

        // The document is gone from the collection and its row from the view, leaving 4 of the 5
        // rows.
        assertNull(target.find(new Document("_id", 4)).first());
        assertNull(row(4));
        assertEquals(4, view.rows.size());
    }

    @Test
    void anUnreadableFilterOrAFailedReadIsReportedNotTakenForAnAbsentDocument() {
        DiffLoader loader = new DiffLoader(null);
        // The target filter "{ name: " cannot be parsed, and loadPair must throw instead of
        // treating the target as absent.
        ComparisonTask task = new ComparisonTask(1, new QuerySpec("shop", "source", ""), 1, new QuerySpec("shop", "target", "{ name: "));
        assertThrows(IllegalArgumentException.class, () -> loader.loadPair(task, connection, connection));

        ComparisonTask readable = new ComparisonTask(1, new QuerySpec("shop", "source", ""), 1, new QuerySpec("shop", "target", ""));
        // This handle is built from the same connection info but is never connected. A read
        // through it must throw instead of looking like a missing document.
        ConnectionHandle closed = new ConnectionHandle(connection.getConnectionInfo());
        assertThrows(IllegalStateException.class, () -> loader.loadPair(readable, connection, closed));
    }
}
