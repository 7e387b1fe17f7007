/*
 * Keeps a pair of trees in step. Each selection calls the owning TreeView's syncTrees with the
 * left and right trees fixed at construction, in that order, whichever widget fired.
 */
package app.diff.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

class TreePairSyncListener extends SelectionAdapter {

    final TreeView owner;
    final Tree leftTree;
    final Tree rightTree;

    TreePairSyncListener(final TreeView owner, final Tree leftTree, final Tree rightTree) {
        this.owner = owner;
        this.leftTree = leftTree;
        this.rightTree = rightTree;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.syncTrees(leftTree, rightTree);
    }

}
