package t3.utils.swt;

import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Small SWT helpers shared by the whole program.
 */
public final class SwtUtil {

    /** Pixel sizes in the code are written for a 96 dpi screen. */
    private static final int BASE_DPI = 96;

    private SwtUtil() {
    }

    public static boolean isNullOrDisposed(Widget widget) {
        return widget == null || widget.isDisposed();
    }

    /**
     * Scales a size written for 96 dpi to the screen's resolution.
     */
    public static int scale(int pixels) {
        Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
        return pixels * display.getDPI().x / BASE_DPI;
    }

    /**
     * Null-safe: menu items that an edition leaves out are null, and items may already be
     * disposed while the window closes.
     */
    public static void setEnabled(MenuItem item, boolean enabled) {
        if (!isNullOrDisposed(item)) item.setEnabled(enabled);
    }

    /**
     * Runs the action on the UI thread after the events queued now, such as the loading of the
     * items just shown, are handled.
     */
    public static void runAfterLoad(List items, Runnable action) {
        Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
        if (!display.isDisposed()) display.asyncExec(action);
    }

    /**
     * Runs the action on the UI thread: at once when already on it, otherwise later.
     */
    public static void runOnUiThread(Runnable action) {
        Display display = Display.getDefault();
        if (display.isDisposed()) return;
        if (display.getThread() == Thread.currentThread()) {
            action.run();
        } else {
            display.asyncExec(action);
        }
    }
}
