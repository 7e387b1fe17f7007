package app.eldanex.gui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Starts the program: the display, the main window, and the event loop until the window closes.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        Display.setAppName("Eldanex");
        Display display = new Display();
        new AppContext(display).open();
        Shell shell = AppContext.getShell();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        display.dispose();
    }
}
