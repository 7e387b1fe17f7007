/*
 * Turns the user's selection in a compare view into writes. Each command reads the selected rows
 * or field from the view and finds the destination collection from that side's connection and
 * QuerySpec. It asks for confirmation or input where needed, then calls view.startOperation before
 * handing the work to the one shared DocsSyncer. fillMenu adds only the items whose ids the
 * ItemNameSet holds. reset and refreshDiff act on the view alone and write nothing.
 */
package app.diff.view;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import com.mongodb.client.MongoCollection;

import app.diff.match.QuerySpec;
import app.utils.docsview.DocsSyncer;
import t3.utils.Pluralizer;
import t3.utils.binding.Binding;
import t3.utils.connman.ConnectionHandle;
import t3.utils.document.DiffLeaf;
import t3.utils.document.DiffStatus;
import t3.utils.document.FieldNode;
import t3.utils.sync.SyncItem;

/**
 * The commands of the compare view: they act on the documents selected in the active pane, and
 * their writes go through DocsSyncer, whose tasks update the view when done.
 */
public class ActionHost {

    /**
     * Every command reads the selection, panes, connections and queries from this view.
     */
    final CompareView view;
    final ItemNameSet items;
    /**
     * One syncer per host, used by every write command.
     */
    final DocsSyncer syncer = new DocsSyncer();

    /**
     * @param items the ids of the menu items the context menu holds
     */
    ActionHost(CompareView view, ItemNameSet items) {
        this.view = view;
        this.items = items;
    }

    /**
     * Items are added in this fixed order; ids absent from items are skipped, so a host can offer
     * fewer commands. The copy and delete listeners get the tab, and the add and refresh listeners
     * get this host.
     */
    void fillMenu(Menu menu, ParentView parent) {
        addItem(menu, ItemNameSet.fillCopyDocumentItemsId, "Copy Documents to Target", new TargetSelectionListener(parent));
        addItem(menu, ItemNameSet.fillCopyFieldItemsId, "Copy Field to Target", new FillFieldCopyListener(parent));
        addItem(menu, ItemNameSet.addElementItemId, "Add Field to Target...", new QueryTargetSelectionListener(this));
        addItem(menu, ItemNameSet.deleteDocumentItemId, "Delete Target Documents", new TargetDeleteListener(parent));
        addItem(menu, ItemNameSet.refreshDiffItemId, "Refresh Diff", new RefreshDiffListener(this));
    }

    /**
     * An id not in items adds nothing at all, with no disabled placeholder.
     */
    private void addItem(Menu menu, String id, String text, SelectionListener listener) {
        if (items.contains(id)) {
            MenuItem item = new MenuItem(menu, SWT.PUSH);
            item.setText(text);
            item.addSelectionListener(listener);
        }
    }

    /** Matches the collections again. */
    public void refreshDiff() {
        view.compare();
    }

    /**
     * Clears the selections and shows the documents with their top-level fields only.
     */
    public void reset() {
        // The results selection is cleared first, which fires its selection listeners with an
        // empty selection before the panes are cleared directly.
        view.results.viewer.setSelection(StructuredSelection.EMPTY);
        view.lastSelection = new ArrayList<>();
        view.openedPaths.clear();
        view.sourcePane.getTreeHolder().setSelection(StructuredSelection.EMPTY);
        view.targetPane.getTreeHolder().setSelection(StructuredSelection.EMPTY);
        view.expandPairs();
        // Nothing is selected after a reset, so both write buttons start disabled.
        view.copyButton.setEnabled(false);
        view.deleteButton.setEnabled(false);
    }

    /**
     * Writes the documents of the selected pairs over their counterparts on the destination side.
     * Pairs with no document on the other side are one-sided on the destination: those documents
     * are removed when the user agrees.
     */
    public void fillCopyDocument(Binding destination) {
        // from is the side whose documents are written over the destination's.
        Binding from = destination.getOppositeLocation();
        List<SyncItem> syncItems = new ArrayList<>();
        List<Document> removed = new ArrayList<>();
        // A row whose from side has a document becomes a SyncItem. Any other row is one-sided on
        // the destination, so its destination document is queued for removal instead.
        for (TreeView.Row row : view.selectedRows()) {
            Document document = side(row, from);
            if (document != null) {
                // An identical pair is offered but needs no write.
                syncItems.add(new SyncItem(row.task.getStatus() != DiffStatus.IDENTICAL, row.pair.getSource(), row.pair.getTarget()));
            } else {
                removed.add(side(row, destination));
            }
        }
        String sideName = name(destination);
        // Declining drops every queued removal at once, not per document; the copies still go
        // ahead.
        if (!removed.isEmpty() && !confirm("Synchronize Documents", "Remove " + Pluralizer.formatCount(removed.size(), sideName + "-only document")
                + " from the " + sideName + " collection?")) {
            removed.clear();
        }
        // With nothing left to copy or remove, no operation is started.
        if (syncItems.isEmpty() && removed.isEmpty()) {
            return;
        }
        view.startOperation();
        // The write goes to the destination's connection and collection, and from is passed as the
        // side the copied documents come from.
        syncer.syncDocuments(view, connection(destination).getConnectionInfo(), collection(destination), syncItems, from, removed, true);
    }

    /**
     * Writes the selected field, as it is on the other side, into the destination document.
     */
    public void fillCopyField(Binding destination) {
        // Only the first element of the active pane's selection counts; a DiffLeaf is not copied.
        FieldNode selected = firstSelected();
        if (selected == null || selected instanceof DiffLeaf) {
            return;
        }
        // When the selection is on the destination side, its linked node is used, so the path and
        // row are taken from the counterpart.
        FieldNode field = selected.getBinding() == destination ? selected.getLinked() : selected;
        // rowOf gives null when the field belongs to no row, which stops the copy.
        TreeView.Row row = view.rowOf(field);
        // An empty counterpart of a one-sided field has nothing to copy.
        if (row == null || field.getMergeMode() == DiffStatus.TARGET_ONLY_SOURCE_SIDE || field.getMergeMode() == DiffStatus.SOURCE_ONLY_TARGET_SIDE) {
            return;
        }
        // Both documents of the pair must exist: one to read the value from and one to write it
        // into.
        Document from = side(row, destination.getOppositeLocation());
        Document into = side(row, destination);
        if (from == null || into == null) {
            view.showMessage("Copy Field", "The " + name(destination) + " side has no document to copy the field into.");
            return;
        }
        // The dotted path, e.g. "a.b", becomes the key of a one-field Document whose value is read
        // from the source document at the same path. The write targets the destination document's
        // _id.
        String path = field.getQualifiedName();
        view.startOperation();
        syncer.copyField(view, collection(destination), into.get("_id"), new Document(path, TreeView.valueAt(from, path)), field);
    }

    /**
     * Adds a field, typed as "name: value", to the side's document of the selected pair.
     */
    public void addElement(Binding side) {
        // firstSelected may give null; the null row check below is what stops the command then.
        FieldNode selected = firstSelected();
        TreeView.Row row = view.rowOf(selected);
        if (row == null) {
            return;
        }
        Document document = side(row, side);
        if (document == null) {
            view.showMessage("Add Field", "The " + name(side) + " side has no document for this pair.");
            return;
        }
        // ask gives null when the dialog is cancelled, and a blank entry is ignored too.
        String text = ask("Add Field", "New field of the " + name(side) + " document, as name: value (e.g. status: \"active\")");
        if (text == null || text.isBlank()) {
            return;
        }
        Document fields;
        try {
            // Wrapping the text in braces turns "status: \"active\"" into a document with one
            // field. Comma-separated entries give several fields. A parse error is shown rather
            // than thrown.
            fields = Document.parse("{" + text + "}");
        } catch (RuntimeException ex) {
            view.showError("Invalid field", ex);
            return;
        }
        view.startOperation();
        // The write is tied to the row's tree node for the chosen side.
        syncer.copyField(view, collection(side), document.get("_id"), fields, side == Binding.SOURCE ? row.sides.getSource() : row.sides.getTarget());
    }

    /**
     * Deletes the side's documents of the selected pairs, once the user agrees.
     */
    public void deleteTarget(Binding side) {
        // Only rows whose chosen side has a document are collected.
        List<Document> deleted = new ArrayList<>();
        for (TreeView.Row row : view.selectedRows()) {
            if (side(row, side) != null) {
                deleted.add(side(row, side));
            }
        }
        // The question is not asked when there is nothing to delete.
        if (deleted.isEmpty() || !confirm("Delete Documents",
                "Delete " + Pluralizer.formatCount(deleted.size(), "document") + " from the " + name(side) + " collection?")) {
            return;
        }
        view.startOperation();
        // The copy list is empty, so the syncer only deletes, with the opposite side passed as the
        // side copied from.
        syncer.syncDocuments(view, connection(side).getConnectionInfo(), collection(side), new ArrayList<>(), side.getOppositeLocation(), deleted, false);
    }

    private FieldNode firstSelected() {
        // The cast relies on the tree viewer giving a structured selection; a non-FieldNode
        // element gives null.
        Object first = ((IStructuredSelection) view.activePane.getTreeHolder().getSelection()).getFirstElement();
        return first instanceof FieldNode ? (FieldNode) first : null;
    }

    /**
     * Reads the documents of the pair as read from the server, not the tree nodes.
     */
    private static Document side(TreeView.Row row, Binding side) {
        return side == Binding.SOURCE ? row.pair.getSource() : row.pair.getTarget();
    }

    private static String name(Binding side) {
        return side == Binding.SOURCE ? "source" : "target";
    }

    private ConnectionHandle connection(Binding side) {
        return side == Binding.SOURCE ? view.sourceConnection : view.targetConnection;
    }

    /**
     * A collection handle is built on each call from the side's connection and QuerySpec.
     */
    private MongoCollection<Document> collection(Binding side) {
        QuerySpec query = side == Binding.SOURCE ? view.sourceQuery : view.targetQuery;
        return connection(side).getDatabase(query.getDatabaseName()).getCollection(query.getCollectionName());
    }

    /**
     * Blocks until the user answers; true only for Yes.
     */
    boolean confirm(String title, String question) {
        return MessageDialog.openQuestion(view.getShell(), title, question);
    }

    /**
     * Starts with empty text and no validator; any text the user confirms is returned as typed.
     */
    String ask(String title, String message) {
        InputDialog dialog = new InputDialog(view.getShell(), title, message, "", null);
        return dialog.open() == Window.OK ? dialog.getValue() : null;
    }
}
