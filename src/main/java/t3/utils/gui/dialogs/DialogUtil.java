/*
 * Wraps JFace MessageDialog so that callers open a modal warning, error or information box in one
 * call. Each method returns once the user closes the box.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Message boxes with an OK button.
 */
public final class DialogUtil {

    private DialogUtil() {
    }

    public static void showWarning(Shell shell, String title, String message) {
        MessageDialog.openWarning(shell, title, message);
    }

    public static void showError(Shell shell, String title, String message) {
        MessageDialog.openError(shell, title, message);
    }

    public static void showMessage(Shell shell, String title, String message) {
        MessageDialog.openInformation(shell, title, message);
    }
}
