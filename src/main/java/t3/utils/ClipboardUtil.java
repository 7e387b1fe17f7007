/*
 * Copies text to the system clipboard as plain text, using a clipboard opened for that one call.
 */
package t3.utils;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Puts text on the system clipboard; called on the UI thread.
 */
public final class ClipboardUtil {

    private ClipboardUtil() {
    }

    public static void copyToClipboard(String text) {
        Clipboard clipboard = new Clipboard(Display.getDefault());
        try {
            clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
        } finally {
            clipboard.dispose();
        }
    }
}
