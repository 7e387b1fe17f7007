package t3.utils.widgets.editor;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;

/**
 * One row of editor tabs. An editor area holds one folder, or several after a split.
 */
public class EditorTabFolder extends CTabFolder {

    public EditorTabFolder(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * The editor tab of the selected item, or null when the folder is empty.
     */
    public EditorTab getSelectedTab() {
        CTabItem item = getSelection();
        return item == null ? null : (EditorTab) item.getData();
    }

    @Override
    protected void checkSubclass() {
        // Subclassing is intended: the folder adds lookups only.
    }
}
