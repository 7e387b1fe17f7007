/*
 * Paint listener that, on Windows, fills hot and selected tree rows itself. On other platforms it
 * only strips the HOT bit from event.detail.
 */
package app.diff.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import t3.utils.PlatformUtils;

class TreeColorPaintListener implements Listener {

    final TreeView owner;

    TreeColorPaintListener(final TreeView owner) {
        this.owner = owner;
    }

    @Override
    public void handleEvent(Event event) {
        if ((event.detail & SWT.HOT) != 0 && PlatformUtils.isWindows()) {
            GC gc = event.gc;
            gc.setForeground(owner.getDisplay().getSystemColor(SWT.COLOR_BLACK));
            gc.fillRectangle(event.getBounds());
        } else {
            // Runs for rows that are not hot and on every non-Windows platform. On Windows a hot
            // row keeps its HOT bit after being filled.
            event.detail &= ~SWT.HOT;
        }
        if ((event.detail & SWT.SELECTED) != 0 && PlatformUtils.isWindows()) {
            GC gc = event.gc;
            gc.setForeground(owner.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
            gc.setBackground(owner.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
            gc.fillRectangle(event.getBounds());
            // The SELECTED bit is cleared only after the row has been filled with the
            // list-selection colours, so later painting no longer treats the row as selected.
            event.detail &= ~SWT.SELECTED;
        }
    }

}
