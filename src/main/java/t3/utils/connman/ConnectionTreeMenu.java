package t3.utils.connman;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import com.mongodb.ConnectionString;
import com.mongodb.MongoException;

import t3.eldanex.gui.prefs.ConnectionSettings;
import t3.model.tree.nodes.ConnectionNode;
import t3.model.tree.nodes.LockableConnectionNode;
import t3.utils.connman.model.ConnectionDefinition;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.DatabaseNode;

/**
 * The connection tree's context menu: "Create View..." on a collection, "Edit Options..." on a
 * MongoDB connection.
 */
class ConnectionTreeMenu {

    final ConnectionManager manager;
    final TreeViewer tree;
    final TreeContext context;

    ConnectionTreeMenu(ConnectionManager manager, TreeViewer tree, TreeContext context) {
        this.manager = manager;
        this.tree = tree;
        this.context = context;

        Menu menu = new Menu(tree.getControl());
        MenuItem createView = new MenuItem(menu, SWT.PUSH);
        createView.setText("Create View...");
        createView.addListener(SWT.Selection, event -> createView((CollectionNode) selected()));
        MenuItem editOptions = new MenuItem(menu, SWT.PUSH);
        editOptions.setText("Edit Options...");
        editOptions.addListener(SWT.Selection, event -> editOptions((ConnectionNode) selected()));
        menu.addMenuListener(MenuListener.menuShownAdapter(event -> {
            createView.setEnabled(selected() instanceof CollectionNode);
            editOptions.setEnabled(selected() instanceof LockableConnectionNode);
        }));
        tree.getControl().setMenu(menu);
    }

    private Object selected() {
        return tree.getStructuredSelection().getFirstElement();
    }

    /**
     * Asks for a view on the collection and creates it with the create command.
     */
    void createView(CollectionNode collection) {
        Shell shell = tree.getControl().getShell();
        CreateViewDialog dialog = new CreateViewDialog(shell, collection.getCollectionName());
        if (dialog.open() != Window.OK) {
            return;
        }
        DatabaseNode database = collection.getDatabaseNode();
        ConnectionHandle handle = manager.getConnection(database.getConnectionNode().getConnection().getId(), false);
        try {
            handle.getDatabase(database.getName()).runCommand(dialog.getDefinition().toDocument());
        } catch (MongoException e) {
            MessageDialog.openError(shell, "Create View", "The view was not created: " + e.getMessage());
            return;
        }
        // The tree keeps the children it has read; dropping them reads the database again.
        context.children.remove(database);
        tree.refresh(database);
    }

    /**
     * Edits the connection's extra options and saves them to the connections file; they are used
     * when the connection is next opened.
     */
    void editOptions(ConnectionNode node) {
        Shell shell = tree.getControl().getShell();
        ConnectionSettings settings = node.getConnection().getConnectionSettings();
        ValueTable table = new ValueTable(shell, "Connection Options: " + node.getName(),
                "Connection string option (name=value)", settings.getOptions());
        if (table.open() != Window.OK) {
            return;
        }
        List<String> saved = settings.getOptions();
        settings.setOptions(table.getValues());
        try {
            // The driver refuses a malformed option when connecting; it is refused here instead.
            new ConnectionString(new ConnectionHandle((ConnectionDefinition) node.getConnection()).connectionString());
        } catch (IllegalArgumentException e) {
            settings.setOptions(saved);
            MessageDialog.openError(shell, "Connection Options", "The options were not saved: " + e.getMessage());
            return;
        }
        manager.save();
    }
}
