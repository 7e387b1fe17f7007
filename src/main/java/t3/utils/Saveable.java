package t3.utils;

import org.eclipse.swt.widgets.Shell;

/**
 * Something holding changes the user may want to save.
 */
public interface Saveable {

    boolean isDirty();

    /**
     * False when the save did not happen.
     */
    boolean save();

    Shell getShell();
}
