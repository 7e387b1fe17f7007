/*
 * Assembles a compare tab. The constructor creates a CompareView that matches on _id and an
 * ActionHost offering all five menu commands. It then wires the toolbar, the buttons and one
 * shared context menu, and starts the first comparison only after layout. Refreshing the tab runs
 * the match again through the actions. The static addCompareMenu hooks a connection tree so that
 * selecting two collections offers a comparison in each direction, and open resolves their
 * connections and opens a new tab with empty filters.
 */
package app.diff.view;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;

import app.diff.match.FieldMatchRule;
import app.diff.match.MatchType;
import app.diff.match.QuerySpec;
import app.eldanex.gui.AppContext;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.ConnectionManager;
import t3.utils.tree.CollectionNode;
import t3.utils.widgets.editor.EditorArea;
import t3.utils.widgets.editor.EditorTab;

/**
 * The compare tab: the compare view of two collections with its toolbar and context menu, whose
 * commands run through the actions.
 */
public class ParentView extends EditorTab {

    final CompareView view;
    final ActionHost actions;

    /**
     * Opens the tab and starts the comparison; documents are matched by _id.
     */
    public ParentView(EditorArea area, ConnectionHandle sourceConnection, QuerySpec sourceQuery, ConnectionHandle targetConnection,
            QuerySpec targetQuery) {
        // The title names only the collections, not their databases or connections.
        super(area, "Compare " + sourceQuery.getCollectionName() + " ↔ " + targetQuery.getCollectionName());
        // With a single _id rule, documents pair with the document of equal _id on the other side.
        view = new CompareView(content, sourceConnection, sourceQuery, targetConnection, targetQuery,
                List.of(new FieldMatchRule("_id", MatchType.ABSOLUTE_PATH)));
        // Every id is listed, so fillMenu adds all five commands.
        actions = new ActionHost(view, new ItemNameSet(ItemNameSet.fillCopyDocumentItemsId, ItemNameSet.fillCopyFieldItemsId,
                ItemNameSet.deleteDocumentItemId, ItemNameSet.addElementItemId, ItemNameSet.refreshDiffItemId));

        view.copyButton.addSelectionListener(new TargetSelectionListener(this));
        view.deleteButton.addSelectionListener(new TargetDeleteListener(this));
        ToolItem copyField = new ToolItem(view.toolBar, SWT.PUSH);
        copyField.setText("Copy Field");
        copyField.setToolTipText("Copy the selected field into the target document");
        copyField.addSelectionListener(new FillFieldCopyListener(this));
        new ToolItem(view.toolBar, SWT.SEPARATOR);
        ToolItem refreshDiff = new ToolItem(view.toolBar, SWT.PUSH);
        refreshDiff.setText("Refresh Diff");
        refreshDiff.setToolTipText("Match the two collections again");
        refreshDiff.addSelectionListener(new RefreshDiffListener(actions));
        ToolItem reset = new ToolItem(view.toolBar, SWT.PUSH);
        reset.setText("Reset");
        reset.addSelectionListener(new ResetSelectionListener(this));
        // The consumer receives a Boolean; the copy button is enabled only while documents are
        // selected in the active pane.
        view.addSelectionCountListener(selected -> view.copyButton.setEnabled((Boolean) selected));

        // One menu serves both trees; the actions decide which of their items it holds.
        Menu menu = new Menu(view.sourcePane.getTreeHolder().getTree());
        actions.fillMenu(menu, this);
        new MenuItem(menu, SWT.SEPARATOR);
        MenuItem resetItem = new MenuItem(menu, SWT.PUSH);
        resetItem.setText("Reset");
        resetItem.addSelectionListener(new ResetSelectionListenerAlt(this));
        view.sourcePane.getTreeHolder().getTree().setMenu(menu);
        view.targetPane.getTreeHolder().getTree().setMenu(menu);
        // Lays the tab out again now that the toolbar items have been added.
        content.layout(true, true);

        // The comparison starts last, so every listener is attached before results arrive.
        view.compare();
    }

    @Override
    public boolean canRefresh() {
        // Always true, so a refresh request reaches refresh and runs the match again.
        return true;
    }

    @Override
    public void refresh() {
        actions.refreshDiff();
    }

    /**
     * Adds to the connection tree's context menu the comparison of two selected collections, on
     * one connection or two: one item per direction, the first collection named being the source.
     */
    public static void addCompareMenu(TreeViewer connectionTree) {
        // An existing menu is reused so its items survive; a new one is made only when the tree
        // has none.
        Menu menu = connectionTree.getTree().getMenu() != null ? connectionTree.getTree().getMenu() : new Menu(connectionTree.getTree());
        connectionTree.getTree().setMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        // The tree's own Show listener runs first and may clear the menu, these items included.
        menu.addListener(SWT.Show, e -> {
            // Items from the previous showing are disposed first, so they never pile up.
            items.forEach(MenuItem::dispose);
            items.clear();
            List<CollectionNode> collections = new ArrayList<>();
            // Selected nodes that are not collections are ignored.
            for (Object element : connectionTree.getStructuredSelection().toList()) {
                if (element instanceof CollectionNode) {
                    collections.add((CollectionNode) element);
                }
            }
            // One collection gives a disabled hint. Zero or more than two collections add nothing.
            if (collections.size() == 1) {
                MenuItem hint = new MenuItem(menu, SWT.PUSH);
                hint.setText("Compare With (select a second collection)");
                hint.setEnabled(false);
                items.add(hint);
            } else if (collections.size() == 2) {
                // At n = 0 the first selected collection is the source; at n = 1 the two are
                // swapped, giving the reverse comparison.
                for (int n = 0; n < 2; ++n) {
                    CollectionNode from = collections.get(n);
                    CollectionNode to = collections.get(1 - n);
                    MenuItem item = new MenuItem(menu, SWT.PUSH);
                    item.setText("Compare " + label(from) + " with " + label(to));
                    // Each item captures its own pair of nodes from this iteration.
                    item.addListener(SWT.Selection, event -> open(from, to));
                    items.add(item);
                }
            }
        });
    }

    private static String label(CollectionNode node) {
        // For example, connection "local", database "shop" and collection "orders" give "local ›
        // shop.orders".
        return node.getConnectionNode().getName() + " › " + node.getDatabaseNode().getName() + "." + node.getCollectionName();
    }

    private static void open(CollectionNode source, CollectionNode target) {
        ConnectionManager manager = ConnectionManager.getInstance();
        // Each side's handle is looked up by the id of its node's connection, so both lookups give
        // the same connection when both collections sit on one.
        ConnectionHandle sourceConnection = manager.getConnection(source.getConnectionNode().getConnection().getId(), false);
        ConnectionHandle targetConnection = manager.getConnection(target.getConnectionNode().getConnection().getId(), false);
        // Both sides get empty filter text; the constructor opens the tab and starts the
        // comparison itself.
        new ParentView(AppContext.getCurrent().getEditorArea(), sourceConnection,
                new QuerySpec(source.getDatabaseNode().getName(), source.getCollectionName(), ""), targetConnection,
                new QuerySpec(target.getDatabaseNode().getName(), target.getCollectionName(), ""));
    }
}
