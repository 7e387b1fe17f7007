/*
 * Results panel for one stage's cursor output that extends the base panel and forwards events to
 * the owning output panel. The context menu gets the base items, a separator, then command bar
 * items for the owner's stage. The run button shows the Refresh image. Each created status is
 * passed to the owner before it is returned, and a refresh also refreshes the owner.
 */
package t3.eldanex.gui.aggregation;

import com.mongodb.client.MongoCursor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.utils.docsview.DocsView;
import app.utils.docsview.StateStore;
import t3.utils.docsprefs.paging.DocsPage;
import t3.utils.gui.icons.SliderDotState;
import t3.utils.resultset.model.ResultSetModel;
import t3.utils.status.StatusInfo;

class CursorMenuPanel extends StagePanelBase {
    final StageOutputPanel                       owner;

    CursorMenuPanel( StageOutputPanel owner, Composite parent,
            ResultSetModel rows,
            ResultSetModel totals, MongoCursor cursor,
            StateStore sessionStore, StageController controller,
            Runnable callback, DocsPage page,
            int rowLimit ) {
        super( parent, rows, totals, cursor,
		sessionStore, controller, callback, page,
		rowLimit);
        this.owner = owner;
    }

    @Override
    protected void fillContextMenu( Menu contextMenu, DocsView dv ) {
        super.fillContextMenu( contextMenu, dv );
        // The separator keeps the base menu items apart from the stage's command items.
        new MenuItem( contextMenu, SWT.SEPARATOR );
        CommandBar.addMenuItems( contextMenu, this.viewContext,
						 owner.stage );
    }

    @Override
    public void updateImages( boolean enabled) {
        super.updateImages( enabled);
        runItem.setImage( (Image)imageProvider(enabled).apply(SliderDotState.Refresh) );
    }
    @Override
    protected StatusInfo createStatus() {
        StatusInfo rc = super.createStatus();
        // The owner receives the status before the caller does, and both get the same object.
        owner.onEvent( rc );
        return rc;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        owner.refresh();
    }



}
