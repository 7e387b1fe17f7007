package app.utils.docsview;

import app.diff.view.TreeView;
import t3.utils.document.DiffLeaf;
import t3.utils.document.FieldNode;

class CopyFieldTask extends t3.utils.common.tasks.BackgroundTask {

    final TreeView view;
    final boolean apply;
    final FieldNode document;
    final DocsSyncer outer;

    CopyFieldTask(DocsSyncer outer, TreeView v, boolean a, FieldNode doc) {
        this.outer = outer;
        view = v;
        apply = a;
        document = doc;
    }

    /**
     * A disposed view gets nothing. Otherwise the operation is finished first, and the field is
     * inserted only when the task succeeded and apply is set. Every other case refreshes, after
     * showing the error when the task failed.
     */
    @Override
    public void run() {
        if (view.isDisposed()) {
            return;
        }
        view.finishOperation();
        if (!hasFailed() && apply) {
            view.insertField(document);
            view.replaceDoc((DiffLeaf) null);
        } else {
            if (hasFailed()) {
                view.showError("Failed to copy field", getErrorCause());
            }
            view.refresh();
        }
    }
}
