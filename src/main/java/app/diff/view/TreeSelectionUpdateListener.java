/*
 * On tree selection, records the previous pane and selects the linked counterpart of the chosen
 * FieldNode in the pane's tree, as LinkedSelectionListener does. It then disables copying, and
 * enables deletion only when the view has a target side and a target selection.
 */
package app.diff.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

import t3.utils.binding.Binding;
import t3.utils.document.FieldNode;

class TreeSelectionUpdateListener extends SelectionAdapter {

    final TreeView owner;

    TreeSelectionUpdateListener(final TreeView owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.previousPane = owner.activePane;
        if (e.item != null && e.item.getData() instanceof FieldNode) {
            FieldNode node = (FieldNode) e.item.getData();
            FieldNode linked = node.getLinked();
            if (linked != null) {
                Tree tree = owner.pane.getTreeHolder().getTree();
                owner.selectLinked(tree.getItems(), linked, tree);
            }
        }
        // Runs even when the item is null or holds no FieldNode, so every selection resets both
        // buttons.
        owner.copyButton.setEnabled(false);
        // Enable deletion if on target side
        owner.deleteButton.setEnabled(owner.hasSide(Binding.TARGET) && owner.hasTargetSelection());
    }

}
