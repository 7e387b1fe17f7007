package t3.utils.widgets.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.pmw.tinylog.Logger;

import app.utils.docsview.DocumentView;
import t3.utils.tabs.TabDescriptor;

/**
 * A tab of the editor area. The tab owns a content composite that subclasses fill; creating the
 * tab adds it to the area's active folder and selects it.
 */
public abstract class EditorTab {

    protected final EditorArea area;
    protected final Composite content;
    private CTabItem item;
    private String title;
    private boolean saveCancelled;

    protected EditorTab(EditorArea area, String title) {
        this.area = area;
        this.title = title;
        EditorTabFolder folder = area.getTabFolder();
        content = new Composite(folder, SWT.NONE);
        content.setLayout(new FillLayout());
        item = createItem(folder);
        area.tabOpened(this);
    }

    private CTabItem createItem(EditorTabFolder folder) {
        CTabItem newItem = new CTabItem(folder, SWT.CLOSE);
        newItem.setText(title);
        newItem.setData(this);
        newItem.setControl(content);
        return newItem;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        if (!item.isDisposed()) item.setText(title);
        // A tab is announced when it opens, before its kind gives it its title.
        area.fireTabsChanged();
    }

    public EditorArea getArea() {
        return area;
    }

    public EditorTabFolder getFolder() {
        return (EditorTabFolder) item.getParent();
    }

    CTabItem getItem() {
        return item;
    }

    /**
     * The control shown for this tab. Subclasses whose content holds nested tabs return that
     * control, so Next/Previous Tab can move inside it first.
     */
    public Control getControl() {
        return content;
    }

    public boolean isDisposed() {
        return item.isDisposed();
    }

    /** The document view shown in this tab, or null when it shows none. */
    public DocumentView getDocumentView() {
        return null;
    }

    /** Whether Refresh View applies to this tab. */
    public boolean canRefresh() {
        return false;
    }

    /** Refreshes what the tab shows. */
    public void refresh() {
    }

    /** The saved kind this tab shows, or null when the tab is not saved between runs. */
    public TabDescriptor getDescriptor() {
        return null;
    }

    /** Whether the tab holds changes that closing would lose. */
    public boolean isDirty() {
        return false;
    }

    /**
     * Saves the tab's changes; false when the save did not happen.
     */
    public boolean save() {
        return true;
    }

    /**
     * Puts the text into the tab's AI helper and sends it. Tabs without a helper ignore it.
     */
    public void sendPrompt(String prompt) {
        Logger.debug("Tab {} has no AI helper; prompt ignored", title);
    }

    /**
     * True when the user cancelled the save prompt of the last close.
     */
    public boolean isSaveCancelled() {
        return saveCancelled;
    }

    /**
     * Closes the tab. Unless noPrompt is set, a tab with unsaved changes first asks whether to
     * save them; Cancel (or a failed save) keeps the tab open.
     */
    public void close(boolean noPrompt) {
        saveCancelled = false;
        if (!noPrompt && isDirty()) {
            int answer = promptSave();
            if (answer == SWT.CANCEL || (answer == SWT.YES && !save())) {
                saveCancelled = true;
                return;
            }
        }
        dispose();
    }

    /**
     * Asks whether to save before closing: SWT.YES, SWT.NO or SWT.CANCEL.
     */
    protected int promptSave() {
        MessageBox box = new MessageBox(content.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
        box.setText("Close Tab");
        box.setMessage("Save changes to '" + title + "' before closing?");
        return box.open();
    }

    /**
     * Removes the tab without asking.
     */
    protected void dispose() {
        if (item.isDisposed()) return;
        EditorTabFolder folder = getFolder();
        item.dispose();
        content.dispose();
        area.tabClosed(this, folder);
    }

    /**
     * Moves the tab, with its content, into another folder of the same area.
     */
    void moveTo(EditorTabFolder target) {
        CTabItem old = item;
        content.setParent(target);
        item = createItem(target);
        old.setControl(null);
        old.dispose();
        target.setSelection(item);
        // Content that held the focus had the folder select the item while it was being hidden,
        // so setSelection found it selected and left the content hidden.
        content.setVisible(true);
    }
}
