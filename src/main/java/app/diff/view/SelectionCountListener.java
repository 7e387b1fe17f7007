/*
 * On every selection change, passes the consumer true when the tree of the CompareView's active
 * pane has at least one selected item, and false otherwise. The event's own selection is not
 * consulted, so the active pane decides.
 */
package app.diff.view;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

class SelectionCountListener implements ISelectionChangedListener {

    final Consumer consumer;
    final CompareView owner;

    SelectionCountListener(final CompareView owner, final Consumer consumer) {
        this.owner = owner;
        this.consumer = consumer;
    }

    @Override
    public void selectionChanged(SelectionChangedEvent e) {
        consumer.accept(owner.activePane.getTreeHolder().getTree().getSelectionCount() > 0);
    }

}
