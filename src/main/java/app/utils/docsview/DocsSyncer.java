package app.utils.docsview;

import java.util.List;

import org.bson.Document;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import com.mongodb.ErrorCategory;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import app.diff.view.TreeView;
import t3.utils.NamedThread;
import t3.utils.binding.Binding;
import t3.utils.common.results.DiffSummary;
import t3.utils.connman.ConnectionInfo;
import t3.utils.document.FieldNode;
import t3.utils.sync.SyncItem;

/**
 * Writes the documents and fields of a compare view to the server off the UI thread, then hands
 * the outcome to a task that updates the view on the UI thread.
 */
public class DocsSyncer {

    /**
     * Writes each selected item's value on the binding side over its counterpart (keeping the
     * counterpart's _id), or inserts it where it has none, then deletes the removed documents. An
     * insert refused for a taken _id is a conflict: the item is unselected and the rest go on. Any
     * other error stops the run.
     *
     * @param collection the collection opposite the binding, which is written
     * @param removed documents of that collection to delete
     * @param alwaysReport show the summary even when nothing went wrong
     */
    public void syncDocuments(TreeView view, ConnectionInfo connection, MongoCollection<Document> collection, List<SyncItem> items,
            Binding binding, List removed, boolean alwaysReport) {
        Display display = view.getDisplay();
        new NamedThread(() -> {
            int updated = 0;
            int removedCount = 0;
            int conflicts = 0;
            Exception failure = null;
            try {
                for (SyncItem item : items) {
                    if (item.selected) {
                        Document value = (Document) (binding == Binding.SOURCE ? item.sourceValue : item.targetValue);
                        Document counterpart = (Document) (binding == Binding.SOURCE ? item.targetValue : item.sourceValue);
                        if (counterpart != null) {
                            Document replacement = new Document(value);
                            replacement.put("_id", counterpart.get("_id"));
                            collection.replaceOne(Filters.eq("_id", counterpart.get("_id")), replacement, new ReplaceOptions().upsert(true));
                        } else if (!insert(collection, value)) {
                            item.selected = false;
                            ++conflicts;
                        }
                    }
                    ++updated;
                }
                for (Object document : removed) {
                    collection.deleteOne(Filters.eq("_id", ((Document) document).get("_id")));
                    ++removedCount;
                }
            } catch (Exception ex) {
                Logger.warn(ex, "Unable to synchronize documents of " + collection.getNamespace());
                failure = ex;
            }
            SyncDocumentsTask task = new SyncDocumentsTask(this, view, connection, new DiffSummary(updated, removedCount, conflicts), items,
                    binding, removed, true, alwaysReport);
            if (failure != null) {
                task.reportError(failure);
            }
            display.asyncExec(task);
        }, "Synchronize documents").start();
    }

    /**
     * False when another document already has the _id.
     */
    private static boolean insert(MongoCollection<Document> collection, Document document) {
        try {
            collection.insertOne(new Document(document));
            return true;
        } catch (MongoWriteException ex) {
            if (ex.getError().getCategory() == ErrorCategory.DUPLICATE_KEY) {
                return false;
            }
            throw ex;
        }
    }

    /**
     * Sets the fields (dotted paths to values) in the document with the _id. The task inserts the
     * field into the view when a document was there to take it.
     *
     * @param field the node the fields come from, or the document they go into
     */
    public void copyField(TreeView view, MongoCollection<Document> collection, Object documentId, Document fields, FieldNode field) {
        Display display = view.getDisplay();
        new NamedThread(() -> {
            CopyFieldTask task;
            try {
                long matched = collection.updateOne(Filters.eq("_id", documentId), new Document("$set", fields)).getMatchedCount();
                task = new CopyFieldTask(this, view, matched > 0, field);
            } catch (Exception ex) {
                Logger.warn(ex, "Unable to copy " + fields.keySet() + " into " + collection.getNamespace());
                task = new CopyFieldTask(this, view, false, field);
                task.reportError(ex);
            }
            display.asyncExec(task);
        }, "Copy field").start();
    }
}
