/*
 * Drives the MCP server settings UI on a real SWT display. One test uses the settings dialog's OK
 * and Apply buttons with port validation; the other uses the panel's Start/Stop and Copy URL
 * buttons against the singleton McpServerManager. Each test points the settings home property at a
 * JUnit temporary folder. stop() clears that property, disposes the shell and stops the server,
 * whatever state the test left it in. Widgets are found by walking the control tree by type and
 * label, and clicks are simulated with notifyListeners.
 */
package t3.utils.connman.mcp;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.mcp.server.McpServerManager;
import t3.mcp.server.ServerState;
import t3.utils.SettingsPaths;
import t3.utils.config.mcp.McpConfig;
import t3.utils.gui.dialogs.settings.SettingsDialog;
import t3.utils.gui.dialogs.settings.pages.SettingsPage;

class McpSettingsPanelTest {
    /**
     * JUnit gives each test a fresh folder, which is used as the settings home.
     */
    @TempDir
    Path home;

    private Shell shell;

    @AfterEach
    void stop() {
        // The manager is a process-wide singleton, so a server left running would carry over into
        // the next test.
        McpServerManager.getInstance().stop();
        if (shell != null) shell.dispose();
        System.clearProperty(SettingsPaths.HOME_PROPERTY);
    }

    private McpSettingsPanel openPanel() {
        System.setProperty(SettingsPaths.HOME_PROPERTY, home.toString());
        shell = new Shell(Display.getDefault());
        shell.setLayout(new org.eclipse.swt.layout.GridLayout());
        McpSettingsPanel panel = new McpSettingsPanel(shell, Supplier::get);
        shell.open();
        return panel;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText()))) return (T) child;
            if (child instanceof Composite composite) {
                T found = find(composite, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) {
        Display display = Display.getDefault();
        // Gives the condition ten seconds before the test fails.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            // Pumps UI events and rechecks the condition after each pass, so asynchronous updates
            // to the widgets can land.
            if (!display.readAndDispatch()) display.timerExec(20, () -> { });
        }
    }

    @Test
    void settingsOkRefusesAPortOutOfRangeAndSavesPortAndAutoStart() {
        System.setProperty(SettingsPaths.HOME_PROPERTY, home.toString());
        shell = new Shell(Display.getDefault());
        SettingsDialog dialog = new SettingsDialog(shell, SettingsPage.MCP);
        dialog.setBlockOnOpen(false);
        dialog.open();
        Composite page = dialog.getShell();
        // The port field is the first Text control in the dialog.
        Text port = find(page, Text.class, null);
        port.setText("70000");
        Button apply = find(page, Button.class, "Apply");
        // 70000 is above the highest TCP port, 65535, so Apply is disabled. OK leaves the dialog
        // open, and the saved port stays at 8080.
        assertFalse(apply.isEnabled());
        Button ok = find(page, Button.class, "OK");
        ok.notifyListeners(SWT.Selection, null);
        assertFalse(dialog.getShell().isDisposed());
        assertEquals(8080, McpConfig.getInstance().getPort());

        port.setText("9123");
        find(page, Button.class, "Start local MCP server on startup").setSelection(true);
        ok.notifyListeners(SWT.Selection, null);
        // A valid port lets OK save and close the dialog, after which getShell returns null.
        assertNull(dialog.getShell());
        assertEquals(9123, McpConfig.getInstance().getPort());
        assertTrue(McpConfig.getInstance().getAutoStart());
    }

    @Test
    void copyUrlIsEnabledOnlyWhileRunning() throws Exception {
        McpSettingsPanel panel = openPanel();
        // Binding to port 0 on loopback yields an unused port, and it is freed when the try block
        // ends so the MCP server can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            McpConfig.getInstance().setPort(socket.getLocalPort());
        }
        panel.refresh();
        Button copy = find(panel, Button.class, "Copy URL");
        // Copy URL stays disabled while the server is stopped.
        assertFalse(copy.isEnabled());

        Button startStop = find(panel, Button.class, "Start");
        startStop.notifyListeners(SWT.Selection, null);
        // Starting does not finish within the click, so the test pumps events until Copy URL
        // becomes enabled.
        waitFor(copy::isEnabled);
        assertEquals(ServerState.RUNNING, McpServerManager.getInstance().getState());
        copy.notifyListeners(SWT.Selection, null);
        Clipboard clipboard = new Clipboard(Display.getDefault());
        // Copy puts the manager's URL on the system clipboard as plain text.
        assertEquals(McpServerManager.getInstance().getUrl(), clipboard.getContents(TextTransfer.getInstance()));
        clipboard.dispose();

        assertEquals("Stop", startStop.getText());
        startStop.notifyListeners(SWT.Selection, null);
        // After Stop, the button comes back enabled and labelled Start once the server has
        // stopped.
        waitFor(() -> startStop.isEnabled() && "Start".equals(startStop.getText()));
        assertEquals(ServerState.STOPPED, McpServerManager.getInstance().getState());
        assertFalse(copy.isEnabled());
    }
}
