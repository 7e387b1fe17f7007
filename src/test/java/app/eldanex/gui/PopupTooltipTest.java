/*
 * Opens a small shell at a fixed screen place and builds either a PopupTooltip on it or a toolbar
 * help item. The real pointer is moved with setCursorLocation, while the mouse events the widgets
 * react to (MouseExit, MouseHover, MouseMove) are sent by hand. Events are pumped with settle
 * between steps so that timers and queued runnables fire. The checks are whether the pop-up shell
 * still exists or has been disposed.
 */
package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import t3.utils.swt.SwtUtil;

/**
 * The info pop-up of the "?" help items: shown on hover, closed when the pointer leaves.
 */
class PopupTooltipTest {

    Display display;
    Shell shell;

    @BeforeEach
    void open() {
        display = Display.getDefault();
        shell = new Shell(display);
        shell.setLayout(new FillLayout());
        shell.setBounds(300, 300, 300, 100);
        shell.open();
    }

    @AfterEach
    void close() {
        shell.dispose();
    }

    void settle() {
        // Twenty rounds of draining every pending event, then sleeping 10 ms, give timers about
        // 200 ms to fire. An interrupt is restored rather than swallowed.
        for (int i = 0; i < 20; i++) {
            while (display.readAndDispatch()) {
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The pointer is moved away from every window of the program. */
    void pointerOutside() {
        // The test shell spans 300..600 by 300..400 on screen and the pop-up opens near 400,320,
        // so 5,5 lies outside both.
        display.setCursorLocation(5, 5);
        settle();
    }

    @Test
    void closesWhenThePointerLeavesWithNoLinkShown() {
        PopupTooltip popup = new PopupTooltip(new Point(400, 320), shell, "Help text", false, null);
        settle();
        Rectangle text = popup.textLabel.getBounds();
        // Moves the pointer to the centre of the pop-up's text label, in display coordinates.
        display.setCursorLocation(popup.textLabel.toDisplay(text.width / 2, text.height / 2));
        settle();
        // Onto its own text: the shell is left, the pop-up stays.
        popup.shell.notifyListeners(SWT.MouseExit, new Event());
        assertFalse(popup.isDisposed());

        pointerOutside();
        // With the pointer now outside every shell, the same MouseExit closes the pop-up.
        popup.shell.notifyListeners(SWT.MouseExit, new Event());
        assertTrue(popup.isDisposed());
    }

    @Test
    void helpItemShowsThePopupOnHoverAndClosesItWhenThePointerLeavesTheItem() {
        ToolBar toolBar = new ToolBar(shell, SWT.FLAT);
        SwtUtil.addHelpItem(toolBar, "Select one or more collections that the AI Helper will use as data sources.", 120);
        shell.layout(true, true);
        settle();
        // The shell count before hovering; hovering must add exactly one.
        int shells = display.getShells().length;
        Rectangle item = toolBar.getItem(0).getBounds();

        Event hover = new Event();
        hover.x = item.x + item.width / 2;
        hover.y = item.y + item.height / 2;
        // Event coordinates are relative to the toolbar, aimed at the centre of the help item.
        toolBar.notifyListeners(SWT.MouseHover, hover);
        assertEquals(shells + 1, display.getShells().length);
        // The pop-up is found as the new shell whose parent is the test shell.
        Shell popup = Arrays.stream(display.getShells()).filter(s -> s != shell && s.getParent() == shell).findFirst().get();
        // The text is wrapped to the item's width.
        assertTrue(popup.getSize().x < 200, "width " + popup.getSize().x);

        pointerOutside();
        Event away = new Event();
        // 50 pixels right of the item on the same row, where the pointer is no longer over the
        // item.
        away.x = item.x + item.width + 50;
        away.y = hover.y;
        toolBar.notifyListeners(SWT.MouseMove, away);
        assertTrue(popup.isDisposed());
    }
}
