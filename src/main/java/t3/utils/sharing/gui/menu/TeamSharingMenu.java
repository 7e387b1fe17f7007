package t3.utils.sharing.gui.menu;

import java.io.IOException;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.aggregation.QueryRef;
import t3.library.QueryStore;
import t3.library.QueryTarget;

/**
 * The team sharing items of a query menu: share the current query with the team, or stop
 * sharing it. Shared queries are kept in the team's query store.
 */
public final class TeamSharingMenu {

    private TeamSharingMenu() {
    }

    /**
     * @param target     the query to share, or null when there is none (the items are disabled)
     * @param defaultRef gives the name offered for a query that has none yet
     */
    public static void add(Menu menu, QueryTarget target, QueryRef defaultRef) {
        QueryStore store = QueryStore.shared();
        MenuItem share = new MenuItem(menu, SWT.PUSH);
        share.setText("Share Query with Team...");
        share.setEnabled(target != null);
        share.addListener(SWT.Selection, e -> share(menu.getShell(), store, target, defaultRef));

        boolean shared = target != null && target.getName() != null && store.contains(target.getName());
        MenuItem unshare = new MenuItem(menu, SWT.PUSH);
        unshare.setText(shared ? "Stop Sharing '" + target.getName() + "'" : "Stop Sharing");
        unshare.setEnabled(shared);
        unshare.addListener(SWT.Selection, e -> {
            try {
                store.remove(target.getName());
            } catch (IOException ex) {
                fail(menu.getShell(), ex);
            }
        });
    }

    private static void share(Shell shell, QueryStore store, QueryTarget target, QueryRef defaultRef) {
        String initial = target.getName() != null ? target.getName() : defaultRef.getName();
        InputDialog dialog = new InputDialog(shell, "Share Query", "Name the query for your team:", initial,
                text -> text.isBlank() ? "A name is required" : null);
        if (dialog.open() != Window.OK) {
            return;
        }
        try {
            store.put(target.withName(dialog.getValue().trim()));
            Logger.info("Shared query {}", dialog.getValue().trim());
        } catch (IOException ex) {
            fail(shell, ex);
        }
    }

    private static void fail(Shell shell, IOException ex) {
        Logger.error(ex, "Cannot write the shared queries");
        MessageDialog.openError(shell, "Team Sharing", "The shared queries cannot be written: " + ex.getMessage());
    }
}
