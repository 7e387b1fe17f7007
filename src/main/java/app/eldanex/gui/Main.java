package app.eldanex.gui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.taskmonitor.TaskMonitorTab;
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
        // Saved tab kinds, so their tabs are restored by type.
        TabKinds.register(new TaskMonitorTab().getType(), TaskMonitorTab::new);
        new AppContext(display).open();
        Shell shell = AppContext.getShell();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        display.dispose();
    }
}
