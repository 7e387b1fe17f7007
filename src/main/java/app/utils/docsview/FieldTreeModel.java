/*
 * Keeps the list of documents a field tree panel shows, and rebuilds that panel's context menu on
 * each call to buildMenu. Whether each menu item is enabled depends on the panel's current
 * selection and on whether the owning view can reload documents.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.document.DiffLeaf;
import t3.utils.document.DocumentGroup;
import t3.utils.document.FieldNode;

/**
 * The documents a field tree panel shows, and the builder of its context menu, whose items
 * depend on what is selected when the menu opens.
 */
class FieldTreeModel {

    private final FieldTreePanel panel;
    private final MenuBuilder menuBuilder = new MenuBuilder();
    private List<DiffLeaf> documents = new ArrayList<>();

    FieldTreeModel(final FieldTreePanel panel) {
        this.panel = panel;
    }

    List<DiffLeaf> getDocuments() {
        return documents;
    }

    void setDocuments(final List<DiffLeaf> documents) {
        this.documents = documents;
    }

    MenuBuilder getMenuBuilder() {
        return menuBuilder;
    }

    /**
     * Refills the panel's menu for the current selection.
     */
    class MenuBuilder {

        Menu buildMenu() {
            final Menu menu = panel.getTreeMenu();
            // The tree's existing menu is reused, so the old items are disposed first; otherwise
            // every build would add another pair of entries.
            for (MenuItem item : menu.getItems()) {
                item.dispose();
            }
            final FieldNode node = panel.getSelectedNode();
            // Both items need a selected node whose selection type is FIELD; with a DOCUMENT or
            // NONE selection, both entries show but are disabled.
            final boolean field = node != null && panel.getSelectedType() == SelectionType.FIELD;
            // A DocumentGroup node cannot be edited as a value, because editSelected expands such
            // a node instead of opening an editor.
            item(menu, "Edit Value", field && !(node instanceof DocumentGroup), panel::editSelected);
            item(menu, "Refresh Document", field && panel.getOwner().isRefreshable(), panel.getOwner()::refreshDocument);
            return menu;
        }

        private void item(final Menu menu, final String text, final boolean enabled, final Runnable action) {
            // Items are always created and only their enabled state varies, so the menu always
            // lists the same two entries in the same order.
            final MenuItem item = new MenuItem(menu, SWT.PUSH);
            item.setText(text);
            item.setEnabled(enabled);
            item.addListener(SWT.Selection, e -> action.run());
        }
    }
}
