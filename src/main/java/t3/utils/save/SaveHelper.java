package t3.utils.save;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;

import t3.utils.SaveOptions;
import t3.utils.Saveable;

/**
 * Offers to save unsaved changes before an action replaces them.
 */
public final class SaveHelper {

    private SaveHelper() {
    }

    /**
     * Does nothing without changes. Otherwise asks: save, don't save, or cancel; cancel and a
     * failed save set options.cancelled.
     */
    public static void promptSave(Saveable saveable, SaveOptions options) {
        options.cancelled = false;
        if (!saveable.isDirty()) return;
        MessageDialog dialog = new MessageDialog(saveable.getShell(), "Unsaved Changes", null,
                "There are unsaved changes. Save them first?", MessageDialog.QUESTION,
                0, options.saveLabel, "Don't Save", IDialogConstants.CANCEL_LABEL);
        int answer = dialog.open();
        options.cancelled = answer == 2 || answer < 0 || (answer == 0 && !saveable.save());
    }
}
