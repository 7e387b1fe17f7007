/*
 * When a tree row is selected, records the active pane as the previous pane. If the row holds a
 * FieldNode with a linked counterpart, it asks the CompareView to find and select that counterpart
 * among the top-level items of the tree in its pane field.
 */
package app.diff.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

import t3.utils.document.FieldNode;

class LinkedSelectionListener extends SelectionAdapter {

    final CompareView owner;

    LinkedSelectionListener(final CompareView owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Runs before any check, so the previous pane is updated even when the event has no item.
        owner.previousPane = owner.activePane;
        if (e.item != null) {
            Object data = e.item.getData();
            if (data instanceof FieldNode) {
                FieldNode node = (FieldNode) data;
                FieldNode linked = node.getLinked();
                if (linked != null) {
                    Tree tree = owner.pane.getTreeHolder().getTree();
                    owner.selectLinked(tree.getItems(), linked, tree);
                }
            }
        }
    }

}
