package t3.utils.gui.dialogs.settings.pages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.mcp.server.McpServerManager;
import t3.utils.NamedThread;
import t3.utils.config.mcp.McpConfig;
import t3.utils.connman.mcp.McpSettingsPanel;
import t3.utils.gui.dialogs.settings.SettingsDialog;
import t3.utils.gui.translation.labels.DeferredLabelHost;

/**
 * The MCP page: the local MCP server's panel. OK saves the port and the auto-start flag (the
 * panel's own Apply saves only the port) and offers a restart when the server runs on another
 * port than the one entered.
 */
class McpSettingsPage extends McpSettingsPanel implements SettingsDialog.Page {

    McpSettingsPage(Composite parent, DeferredLabelHost labelHost) {
        super(parent, labelHost);
        // The stack shows a page again by making it visible; the server may have changed meanwhile.
        addListener(SWT.Show, e -> refresh());
    }

    @Override
    public Control getControl() {
        return this;
    }

    @Override
    public boolean performOk() {
        if (!isPortValid()) {
            focusPortField();
            return false;
        }
        McpConfig.getInstance().setPort(getPort());
        McpConfig.getInstance().setAutoStart(getAutoStartEnabled());
        if (isPortChanged() && MessageDialog.openQuestion(getShell(), "Restart MCP Server",
                "The MCP server is running on port " + McpServerManager.getInstance().getRunningPort()
                        + ". Restart it on port " + getPort() + " now?")) {
            new NamedThread(() -> McpServerManager.getInstance().restart(), "mcp-restart").start();
        }
        return true;
    }
}
