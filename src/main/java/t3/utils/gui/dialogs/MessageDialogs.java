package t3.utils.gui.dialogs;

import org.eclipse.swt.widgets.Shell;

/**
 * Message boxes under the name some dialogs use; they are those of {@link DialogUtil}.
 */
public final class MessageDialogs {

    private MessageDialogs() {
    }

    public static void showWarning(Shell shell, String title, String message) {
        DialogUtil.showWarning(shell, title, message);
    }
}
