package t3.utils.swt;

import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

import app.eldanex.gui.PopupTooltip;

/**
 * Small SWT helpers shared by the whole program.
 */
public final class SwtUtil {

    /** Pixel sizes in the code are written for a 96 dpi screen. */
    private static final int BASE_DPI = 96;

    private SwtUtil() {
    }

    /**
     * True when the widget is null or disposed.
     */
    public static boolean isDisposed(Widget widget) {
        return widget == null || widget.isDisposed();
    }

    public static boolean isAnyDisposed(Widget... widgets) {
        for (Widget widget : widgets) {
            if (isDisposed(widget)) return true;
        }
        return false;
    }

    /**
     * A one-pixel frame around the control's client area.
     */
    public static void drawBorder(GC gc, Scrollable control, Color color) {
        drawBorders(gc, control, color, true, true, true, true);
    }

    /**
     * One-pixel lines along the chosen edges of the control's client area.
     */
    public static void drawBorders(GC gc, Scrollable control, Color color, boolean top, boolean bottom, boolean left, boolean right) {
        Rectangle area = control.getClientArea();
        int maxX = area.x + area.width - 1;
        int maxY = area.y + area.height - 1;
        gc.setForeground(color);
        if (top) gc.drawLine(area.x, area.y, maxX, area.y);
        if (bottom) gc.drawLine(area.x, maxY, maxX, maxY);
        if (left) gc.drawLine(area.x, area.y, area.x, maxY);
        if (right) gc.drawLine(maxX, area.y, maxX, maxY);
    }

    public static void applyTitleFont(Control control) {
        control.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
    }

    /**
     * The outermost shell the shell belongs to.
     */
    public static Shell getTopShell(Shell shell) {
        Shell top = shell;
        while (top.getParent() instanceof Shell parent) top = parent;
        return top;
    }

    /**
     * Restores the shell if minimised, shows it and gives it focus.
     */
    public static void bringToFront(Shell shell) {
        if (shell.getMinimized()) shell.setMinimized(false);
        shell.setVisible(true);
        shell.forceActive();
    }

    /**
     * Always runs the action later on the UI thread, even when called on it.
     */
    public static void asyncExec(Runnable action) {
        Display display = Display.getDefault();
        if (!display.isDisposed()) display.asyncExec(action);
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
        if (!isDisposed(item)) item.setEnabled(enabled);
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

    /**
     * Adds a "?" item whose text shows in a pop-up, wrapped to the given width, while the pointer
     * rests on the item or after a click on it. The pop-up closes when the pointer leaves the item
     * without entering the pop-up, and by itself when the pointer leaves the pop-up.
     */
    public static void addHelpItem(ToolBar toolBar, String text, int width) {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        item.setText("?");
        PopupTooltip[] shown = new PopupTooltip[1];
        Runnable show = () -> {
            if (shown[0] != null && !shown[0].isDisposed()) return;
            Rectangle bounds = item.getBounds();
            Point at = toolBar.toDisplay(bounds.x + bounds.width, bounds.y);
            shown[0] = new PopupTooltip(at, toolBar.getShell(), wrap(toolBar, text, scale(width)), false, null);
        };
        Listener pointer = (Event event) -> {
            boolean onItem = item.getBounds().contains(event.x, event.y);
            if (event.type == SWT.MouseHover && onItem) {
                show.run();
            } else if (!onItem && shown[0] != null && !shown[0].isCursorInside()) {
                shown[0].dispose();
            }
        };
        toolBar.addListener(SWT.MouseHover, pointer);
        toolBar.addListener(SWT.MouseMove, pointer);
        toolBar.addListener(SWT.MouseExit, pointer);
        item.addListener(SWT.Selection, event -> show.run());
        toolBar.addListener(SWT.Dispose, event -> {
            if (shown[0] != null) shown[0].dispose();
        });
    }

    /**
     * Runs the action later on the owner's UI thread, and not at all once the owner is disposed:
     * events from worker threads may arrive after the widget that listens to them has closed.
     */
    public static void runSafely(Widget owner, Runnable action) {
        if (isDisposed(owner)) return;
        owner.getDisplay().asyncExec(() -> {
            if (!isDisposed(owner)) action.run();
        });
    }

    /**
     * Breaks the text into lines no wider than the width, at spaces, in the control's font.
     */
    static String wrap(Control control, String text, int width) {
        GC gc = new GC(control);
        try {
            StringBuilder wrapped = new StringBuilder();
            StringBuilder line = new StringBuilder();
            for (String word : text.split(" ")) {
                if (line.length() > 0 && gc.textExtent(line + " " + word).x > width) {
                    wrapped.append(line).append('\n');
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            return wrapped.append(line).toString();
        } finally {
            gc.dispose();
        }
    }

    /**
     * Draws the chosen edges of a control's client area in the widget border colour, e.g. only
     * the bottom edge under a header bar.
     */
    public static void paintFrame(GC gc, Control control, boolean top, boolean bottom, boolean left, boolean right) {
        Point size = control.getSize();
        Rectangle area = new Rectangle(0, 0, size.x, size.y);
        gc.setForeground(control.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
        int x2 = area.x + area.width - 1;
        int y2 = area.y + area.height - 1;
        if (top) gc.drawLine(area.x, area.y, x2, area.y);
        if (bottom) gc.drawLine(area.x, y2, x2, y2);
        if (left) gc.drawLine(area.x, area.y, area.x, y2);
        if (right) gc.drawLine(x2, area.y, x2, y2);
    }
}
