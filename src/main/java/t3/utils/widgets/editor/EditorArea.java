package t3.utils.widgets.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The area that shows editor tabs: one tab folder, or after splits several folders in nested
 * sash forms. One folder is active at a time: the one last selected or clicked into. Listeners
 * hear of every tab opened, closed or selected.
 */
public class EditorArea extends Composite {

    private EditorTabFolder activeFolder;
    private final List<Runnable> tabListeners = new ArrayList<>();

    public EditorArea(Composite parent, int style) {
        super(parent, style);
        setLayout(new FillLayout());
        activeFolder = createFolder(this);
    }

    private EditorTabFolder createFolder(Composite parent) {
        EditorTabFolder folder = new EditorTabFolder(parent, SWT.BORDER | SWT.CLOSE);
        folder.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> activate(folder)));
        folder.addListener(SWT.Activate, e -> activate(folder));
        // The close button goes through the tab, so unsaved changes are asked about first.
        folder.addCTabFolder2Listener(new CTabFolder2Adapter() {
            @Override
            public void close(CTabFolderEvent event) {
                event.doit = false;
                ((EditorTab) event.item.getData()).close(false);
            }
        });
        return folder;
    }

    private void activate(EditorTabFolder folder) {
        if (folder.isDisposed()) return;
        activeFolder = folder;
        fireTabsChanged();
    }

    public void addTabListener(Runnable listener) {
        tabListeners.add(listener);
    }

    public void removeTabListener(Runnable listener) {
        tabListeners.remove(listener);
    }

    void fireTabsChanged() {
        for (Runnable listener : new ArrayList<>(tabListeners)) listener.run();
    }

    /**
     * The active folder, where new tabs open.
     */
    public EditorTabFolder getTabFolder() {
        return activeFolder;
    }

    /**
     * The selected tab of the active folder, or null when it has none.
     */
    public EditorTab getActiveTab() {
        return activeFolder.getSelectedTab();
    }

    /**
     * The control the active tab shows, or null when there is no tab.
     */
    public Control getTopControl() {
        EditorTab tab = getActiveTab();
        return tab == null ? null : tab.getControl();
    }

    /**
     * Every open tab, folder by folder from the top left.
     */
    public List<EditorTab> getTabs() {
        List<EditorTab> tabs = new ArrayList<>();
        for (EditorTabFolder folder : getFolders()) {
            for (CTabItem item : folder.getItems()) tabs.add((EditorTab) item.getData());
        }
        return tabs;
    }

    public List<EditorTabFolder> getFolders() {
        List<EditorTabFolder> folders = new ArrayList<>();
        collectFolders(this, folders);
        return folders;
    }

    private static void collectFolders(Composite parent, List<EditorTabFolder> folders) {
        for (Control child : parent.getChildren()) {
            if (child instanceof EditorTabFolder) {
                folders.add((EditorTabFolder) child);
            } else if (child instanceof SashForm) {
                collectFolders((SashForm) child, folders);
            }
        }
    }

    /**
     * Whether the active tab can be split off: its folder must keep at least one other tab.
     */
    public boolean canSplit() {
        return getActiveTab() != null && activeFolder.getItemCount() > 1;
    }

    /**
     * Moves the tab into a new folder beside its own. The orientation is that of the sash form
     * holding the two: SWT.HORIZONTAL puts them side by side, SWT.VERTICAL one above the other.
     * A tab alone in its folder stays where it is.
     */
    public void split(EditorTab tab, int orientation) {
        if (tab == null || tab.isDisposed()) return;
        EditorTabFolder source = tab.getFolder();
        if (source.getItemCount() < 2) return;
        Composite parent = source.getParent();
        int[] weights = parent instanceof SashForm ? ((SashForm) parent).getWeights() : null;
        SashForm sash = new SashForm(parent, orientation);
        sash.moveAbove(source);
        source.setParent(sash);
        EditorTabFolder target = createFolder(sash);
        tab.moveTo(target);
        if (weights != null) ((SashForm) parent).setWeights(weights);
        parent.layout(true, true);
        activate(target);
    }

    void tabOpened(EditorTab tab) {
        tab.getFolder().setSelection(tab.getItem());
        activate(tab.getFolder());
    }

    /**
     * A folder left empty by the close is removed, unless it is the only one.
     */
    void tabClosed(EditorTab tab, EditorTabFolder folder) {
        if (isDisposed()) return;
        if (!folder.isDisposed() && folder.getItemCount() == 0 && folder.getParent() instanceof SashForm) {
            removeFolder(folder);
        } else if (!folder.isDisposed() && activeFolder != folder) {
            activeFolder = folder;
        }
        fireTabsChanged();
    }

    /**
     * Every sash form holds exactly two children, so the other child takes the sash's place.
     */
    private void removeFolder(EditorTabFolder folder) {
        SashForm sash = (SashForm) folder.getParent();
        folder.dispose();
        Control survivor = null;
        for (Control child : sash.getChildren()) {
            if (child instanceof EditorTabFolder || child instanceof SashForm) survivor = child;
        }
        Composite grandParent = sash.getParent();
        int[] weights = grandParent instanceof SashForm ? ((SashForm) grandParent).getWeights() : null;
        survivor.setParent(grandParent);
        survivor.moveAbove(sash);
        sash.dispose();
        if (weights != null) ((SashForm) grandParent).setWeights(weights);
        grandParent.layout(true, true);
        activeFolder = survivor instanceof EditorTabFolder
                ? (EditorTabFolder) survivor
                : getFoldersOf((SashForm) survivor).get(0);
    }

    private static List<EditorTabFolder> getFoldersOf(SashForm sash) {
        List<EditorTabFolder> folders = new ArrayList<>();
        collectFolders(sash, folders);
        return folders;
    }
}
