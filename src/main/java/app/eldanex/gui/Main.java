package app.eldanex.gui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import app.docx.render.SchemaReportAction;
import t3.eldanex.gui.aggregation.AggregationStageTabFactory;
import t3.eldanex.gui.chatGPT.prompt.AiHelpComposite;
import t3.eldanex.gui.chatGPT.service.McpClientRegistry;
import t3.eldanex.gui.model.ScriptJobTab;
import t3.eldanex.gui.taskmonitor.TaskMonitorTab;
import t3.mcp.server.McpServerManager;
import t3.utils.config.mcp.McpConfig;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.CreateViewDialog;
import t3.utils.connman.ValueTable;
import t3.utils.swtleak.DisplayLeakTracker;
import t3.utils.tabs.TabKinds;

/**
 * Starts the program: the display, the main window, and the event loop until the window closes.
 */
public final class Main {

    /** Set when started with -Deldanex.trackLeaks=true; Help › SWT Leaks opens its dialog. */
    private static DisplayLeakTracker leakTracker;

    private Main() {
    }

    public static void main(String[] args) {
        Display.setAppName("Eldanex");
        // Tracking must be on before the Display is created, so the tracker creates it.
        if (Boolean.getBoolean("eldanex.trackLeaks")) {
            leakTracker = new DisplayLeakTracker();
        }
        Display display = leakTracker == null ? new Display() : leakTracker.getDisplay();
        TabKinds.register(ScriptJobTab.TYPE, "Script Job", ScriptJobTab::new);
        ConnectionManager.getInstance().addCollectionAction("Open Script Job", ScriptJobTab::open);
        ConnectionManager.getInstance().addCollectionAction("Schema Report...", SchemaReportAction::open);
        ConnectionManager.getInstance().addCollectionAction("Create View...", CreateViewDialog::open);
        ConnectionManager.getInstance().addConnectionAction("Edit Options...", ValueTable::editOptions);
        TabKinds.register(new TaskMonitorTab().getType(), "Task Monitor", TaskMonitorTab::new);
        ConnectionManager.getInstance().addConnectionAction("Task Monitor", TaskMonitorTab::open);
        TabKinds.register(new AggregationStageTabFactory().getType(), AggregationStageTabFactory::new);
        TabKinds.register(new AiHelpComposite().getType(), AiHelpComposite::new);
        ConnectionManager.getInstance().addCollectionAction("Open Aggregation Editor", AggregationTab::open);
        ConnectionManager.getInstance().addCollectionAction("Ask AI Helper",
                node -> AppContext.getCurrent().pushPrompt("In the collection " + node.getCollectionName() + " of the database " + node.getDatabaseNode().getName() + ", "));
        new AppContext(display).open();
        if (McpConfig.getInstance().getAutoStart()) {
            McpServerManager.getInstance().start();
        }
        if (leakTracker != null) {
            // What the open main window holds is no leak; what is allocated from here on may be.
            leakTracker.snapshotBaseline();
        }
        Shell shell = AppContext.getShell();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        display.dispose();
        McpServerManager.getInstance().stop();
        // Each MongoDB MCP server the AI Helper started is a child process that would outlive us.
        McpClientRegistry.closeAll();
        // The MongoDB clients' threads would keep the program running after its window closed.
        ConnectionManager.getInstance().getConnections().forEach(ConnectionHandle::close);
    }

    /**
     * The leak tracker of this run's Display, or null when leak tracking is off.
     */
    static DisplayLeakTracker getLeakTracker() {
        return leakTracker;
    }
}
