package app.eldanex.gui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import app.docx.render.SchemaReportAction;
import t3.eldanex.gui.aggregation.AggregationStageTabFactory;
import t3.eldanex.gui.model.ScriptJobTab;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.ConnectionManager;
import t3.utils.tabs.TabKinds;

/**
 * Starts the program: the display, the main window, and the event loop until the window closes.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        Display.setAppName("Eldanex");
        Display display = new Display();
        TabKinds.register(ScriptJobTab.TYPE, ScriptJobTab::new);
        ConnectionManager.getInstance().addCollectionAction("Open Script Job", ScriptJobTab::open);
        ConnectionManager.getInstance().addCollectionAction("Schema Report...", SchemaReportAction::open);
        TabKinds.register(new AggregationStageTabFactory().getType(), AggregationStageTabFactory::new);
        ConnectionManager.getInstance().addCollectionAction("Open Aggregation Editor", AggregationTab::open);
        new AppContext(display).open();
        Shell shell = AppContext.getShell();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        display.dispose();
        // The MongoDB clients' threads would keep the program running after its window closed.
        ConnectionManager.getInstance().getConnections().forEach(ConnectionHandle::close);
    }
}
