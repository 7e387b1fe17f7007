/*
 * Runs a document synchronization against a tree view once its connection is begun: each selected
 * updated item is pushed from the bound side to the other, and removed items are deleted from the
 * opposite location. When apply is set, removals only request a refresh, while otherwise, without
 * a failure, the selected items are applied. Conflicts with the same _id are reported, then a
 * summary of synced and removed counts is built, and the view shows the error or finishes and, for
 * applied runs, the message. The summary counts index into items and removed, so each list must
 * hold at least as many entries as its count.
 */
package app.utils.docsview;

import java.util.List;

import app.diff.view.TreeView;
import t3.utils.binding.Binding;
import t3.utils.common.results.DiffSummary;
import t3.utils.connman.ConnectionInfo;
import t3.utils.sync.SyncItem;

class SyncDocumentsTask extends t3.utils.common.tasks.BackgroundTask {

    final TreeView view;
    final ConnectionInfo connection;
    final DiffSummary summary;
    final List items;
    final Binding binding;
    final List removed;
    final boolean apply;
    final boolean alwaysReport;
    final DocsSyncer outer;

    SyncDocumentsTask(DocsSyncer outer, TreeView view, ConnectionInfo connection, DiffSummary summary, List items, Binding binding, List removed, boolean apply, boolean alwaysReport) {
        this.outer = outer;
        this.view = view;
        this.connection = connection;
        this.summary = summary;
        this.items = items;
        this.binding = binding;
        this.removed = removed;
        this.apply = apply;
        this.alwaysReport = alwaysReport;
    }

    @Override
    public void run() {
        if (view.isDisposed()) {
            return;
        }
        boolean establishedConnection = view.begin(connection);
        // If the view cannot begin on the connection, the task ends without finishing the
        // operation or reporting anything.
        if (!establishedConnection) {
            return;
        }
        int syncedCount = 0;
        for (int n = 0; n < summary.getUpdatedCount(); ++n) {
            if (((SyncItem) items.get(n)).selected) {
                ++syncedCount;
                // With SOURCE binding the source value is updated, with the target value passed as
                // its counterpart; any other binding swaps the two.
                Object item = (binding == Binding.SOURCE) ? ((SyncItem) items.get(n)).sourceValue : ((SyncItem) items.get(n)).targetValue;
                view.updateItem(item, binding, (binding == Binding.SOURCE) ? ((SyncItem) items.get(n)).targetValue : ((SyncItem) items.get(n)).sourceValue);
            }
        }
        for (int n = 0; n < summary.getRemovedCount(); ++n) {
            Object item = removed.get(n);
            view.removeItem(item, binding.getOppositeLocation());
        }
        boolean needsRefresh = false;
        if (apply) {
            // Removals win: no item is applied and a refresh is requested instead; after a failure
            // nothing is applied either.
            if (summary.getRemovedCount() > 0) {
                needsRefresh = true;
            } else if (!hasFailed()) {
                for (int n = 0; n < summary.getUpdatedCount(); ++n) {
                    SyncItem syncItem = (SyncItem) items.get(n);
                    if (syncItem.selected) {
                        Object item = (binding == Binding.SOURCE) ? syncItem.sourceValue : syncItem.targetValue;
                        view.applyItem(item, binding);
                    }
                }
            }
        }
        if (hasFailed()) {
            needsRefresh = true;
        }
        // The conflict report carries the failure message first when the task failed.
        if (summary.getConflictCount() > 0) {
            String msg = "";
            if (hasFailed()) {
                msg = getErrorMessage() + "\n\n";
            }
            msg += (t3.utils.Pluralizer.formatCount(summary.getConflictCount(), "document") + " couldn't be synchronized because another document with the same _id\nalready existed in the " + (Binding.TARGET.equals(binding) ? "source" : "target") + " collection.");
            reportError(new Exception(msg, getErrorCause()));
        }
        String msg = "";
        // With a single item no sync line is written; with 3 items, 2 of them selected and SOURCE
        // binding, the line counts 2 documents from source to target.
        if (items.size() > 1) {
            msg = "Synchronized " + t3.utils.Pluralizer.formatTotal(syncedCount, "document") + " from " + ((binding == Binding.SOURCE) ? "source to target." : "target to source.");
        }
        if (summary.getRemovedCount() > 0) {
            String title = ((binding == Binding.SOURCE) ? "target-only" : "source-only") + " document";
            msg = msg + "\nRemoved " + t3.utils.Pluralizer.formatCount(summary.getRemovedCount(), title);
        }
        if (hasFailed()) {
            reportError(new Exception(getErrorMessage() + "\n\n" + msg, getErrorCause()));
            view.showError("Failed to synchronize document", getErrorCause());
            if (needsRefresh) {
                view.refresh();
            }
        } else {
            view.finishOperation();
            if (needsRefresh) {
                view.refresh();
            }
            // The message appears only for an applied, successful run with text, and only when
            // alwaysReport is set or conflicts occurred.
            if (apply && !msg.isEmpty() && (alwaysReport || summary.getConflictCount() > 0)) {
                view.showMessage("Synchronized Documents", msg);
            }
        }
    }
}
