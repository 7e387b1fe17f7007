/*
 * Each test gets a fresh AppContext over a temp settings home, with a "NoteTab" kind registered,
 * and the main shell is disposed afterwards. NoteTab is a saved kind whose title comes from its
 * preferences. DocTab is an editor tab that is also its own document view and pane, with a
 * settable mode, dirty flag, save answer and refresh count. Tests open menus by sending SWT.Show
 * so item states are recomputed, fire Selection on menu and tool items, and check enabled and
 * checked states, the active tab, folder splits, and what the open-tabs file keeps across
 * restarts.
 */
package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.docsview.DocumentPane;
import app.utils.docsview.DocumentView;
import app.utils.docsview.ViewMode;
import t3.eldanex.gui.model.NumberedUnit;
import t3.eldanex.gui.model.ScriptJobPanel;
import t3.eldanex.gui.model.ScriptJobTab;
import t3.eldanex.gui.taskmonitor.TaskMonitorTab;
import t3.utils.SettingsPaths;
import t3.utils.export.source.CollectionSource;
import t3.utils.tabs.Tab;
import t3.utils.tabs.TabContainer;
import t3.utils.tabs.TabKinds;
import t3.utils.tabs.TabPanel;
import t3.utils.widgets.editor.DescriptorTab;
import t3.utils.widgets.editor.EditorArea;
import t3.utils.widgets.editor.EditorTab;

/**
 * The main window's jobs, driven through its menus and toolbar as a user would.
 */
class MainWindowTest {

    @TempDir
    Path home;
    Display display;
    AppContext app;

    @BeforeEach
    void start() {
        System.setProperty(SettingsPaths.HOME_PROPERTY, home.toString());
        // Registered before the AppContext is built, so restoring saved tabs and the kinds menu
        // both know "Note".
        TabKinds.register("NoteTab", "Note", NoteTab::new);
        display = Display.getDefault();
        app = new AppContext(display);
    }

    @AfterEach
    void stop() {
        if (AppContext.getShell() != null) AppContext.getShell().dispose();
        System.clearProperty(SettingsPaths.HOME_PROPERTY);
    }

    /** A saved tab kind: its note is kept in the preferences. */
    public static class NoteTab extends Tab {
        /**
         * Used for a new tab, with an empty preferences map that callers fill before opening it.
         */
        public NoteTab() {
        }

        /**
         * Rebuilds the tab from saved preferences when open tabs are restored.
         */
        public NoteTab(Map preferences) {
            super(preferences);
        }

        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public String getType() {
            return "NoteTab";
        }

        @Override
        public TabPanel createTabPanel(TabContainer container) {
            // With note "kept" the title becomes "Note kept"; the panel itself is an empty
            // TabPanel.
            container.setTitle("Note " + preferences.get("note"));
            return new TabPanel(container) {
            };
        }
    }

    /** A tab showing documents, table mode selected; it may ask to save, giving a set answer. */
    static class DocTab extends EditorTab implements DocumentView, DocumentPane {
        /**
         * Starts in table mode, so the Table View item is checked as soon as the tab is active.
         */
        ViewMode mode = ViewMode.TABLE;
        boolean dirty;
        /**
         * What promptSave returns when a dirty tab is closed: CANCEL keeps the tab open, NO closes
         * it without saving.
         */
        int answer = SWT.CANCEL;
        /**
         * Counts refresh() calls, letting tests see that Refresh View or the refresh tool reached
         * this tab.
         */
        int refreshed;

        DocTab(EditorArea area, String title) {
            super(area, title);
        }

        @Override public DocumentView getDocumentView() { return this; }
        @Override public boolean isDirty() { return dirty; }
        @Override protected int promptSave() { return answer; }
        @Override public boolean canRefresh() { return true; }
        @Override public void refresh() { refreshed++; }
        @Override public void refreshDocument() { }
        @Override public DocumentPane getActivePane() { return this; }
        @Override public boolean isRefreshable() { return true; }
        /**
         * Selected and active states are both read from the single mode field, so they never
         * disagree.
         */
        @Override public boolean isTreeViewSelected() { return mode == ViewMode.TREE; }
        @Override public boolean isTableViewSelected() { return mode == ViewMode.TABLE; }
        @Override public boolean isJsonViewSelected() { return mode == ViewMode.JSON; }
        @Override public void stepIntoColumn() { }
        @Override public void stepIntoCell() { }
        @Override public void stepOut() { }
        // JSON is refused, so its check must not move.
        @Override public void setViewMode(ViewMode viewMode) { if (viewMode != ViewMode.JSON) mode = viewMode; }
        @Override public boolean isJsonViewActive() { return mode == ViewMode.JSON; }
        @Override public boolean isTableViewActive() { return mode == ViewMode.TABLE; }
        @Override public boolean isTreeViewActive() { return mode == ViewMode.TREE; }
        /**
         * Fixed answers: stepping into a column is allowed, into a cell or out is not; the View
         * menu must mirror them.
         */
        @Override public boolean canStepIntoColumn() { return true; }
        @Override public boolean canStepIntoCell() { return false; }
        @Override public boolean canStepOut() { return false; }
    }

    Menu menu(String title) {
        for (MenuItem item : AppContext.getShell().getMenuBar().getItems()) {
            // Menu titles carry & mnemonics, which are stripped before comparing.
            if (item.getText().replace("&", "").equals(title)) return item.getMenu();
        }
        throw new AssertionError("no menu " + title);
    }

    /** The View menu as the user sees it when opening it. */
    Map<String, MenuItem> showView() {
        Menu view = menu("View");
        // SWT.Show runs the View menu's show listeners, so enabled and checked states are current
        // when read.
        view.notifyListeners(SWT.Show, new Event());
        return Arrays.stream(view.getItems()).filter(i -> (i.getStyle() & SWT.SEPARATOR) == 0)
                .collect(Collectors.toMap(i -> i.getText().split("\t")[0].replace("&", ""), i -> i));
    }

    static void select(MenuItem item) {
        // notifyListeners ignores the enabled state, so a disabled item is rejected here rather
        // than silently run.
        assertTrue(item.isEnabled(), item.getText() + " is disabled");
        item.notifyListeners(SWT.Selection, new Event());
    }

    EditorArea area() {
        return app.getEditorArea();
    }

    @Test
    void viewMenuFollowsTheActiveTab() {
        Map<String, MenuItem> items = showView();
        for (String name : List.of("Tree View", "Table View", "JSON View", "Refresh Document", "Step Into Column",
                "Next Tab", "Previous Tab", "Close Tab", "Close Tab (No Prompt)", "Split Vertically", "Refresh View")) {
            assertFalse(items.get(name).isEnabled(), name + " with no tab");
        }
        assertFalse(items.get("Table View").getSelection());

        DocTab tab = new DocTab(area(), "docs");
        // Item states are recomputed only on Show, so the menu is shown again after the tab is
        // added.
        items = showView();
        for (String name : List.of("Tree View", "Table View", "JSON View", "Refresh Document", "Step Into Column",
                "Next Tab", "Close Tab", "Refresh View")) {
            assertTrue(items.get(name).isEnabled(), name + " with a tab");
        }
        assertFalse(items.get("Step Into Cell").isEnabled());
        // With one tab in one folder there is nothing to split off.
        assertFalse(items.get("Split Vertically").isEnabled(), "a single tab cannot be split off");
        assertTrue(items.get("Table View").getSelection());
        assertTrue(items.get("Table View").getText().endsWith("Ctrl+2"));

        select(items.get("Tree View"));
        assertEquals(ViewMode.TREE, tab.mode);
        assertTrue(items.get("Tree View").getSelection());
        assertFalse(items.get("Table View").getSelection());
        // DocTab ignores JSON, so after the call the checks must follow the tab's actual mode,
        // still TREE, not the chosen item.
        select(items.get("JSON View"));
        assertTrue(items.get("Tree View").getSelection(), "a refused switch leaves the checks");
        assertFalse(items.get("JSON View").getSelection());

        select(items.get("Refresh View"));
        assertEquals(1, tab.refreshed);
    }

    @Test
    void editionGatedItemsAreAbsent() {
        Map<String, MenuItem> items = showView();
        // Neither item is present in this edition, yet the global toolbar is shown and can be
        // toggled.
        assertFalse(items.containsKey("History Manager..."));
        assertFalse(items.keySet().stream().anyMatch(name -> name.contains("Global Toolbar")));
        assertTrue(GlobalToolbar.isShown());
        GlobalToolbar.toggle();
        assertFalse(GlobalToolbar.isShown());
    }

    @Test
    void documentShortcutsWorkWhileTheViewMenuIsClosed() {
        Menu view = menu("View");
        // Found by accelerator, MOD3 with the left arrow, rather than by text.
        MenuItem stepOut = Arrays.stream(view.getItems()).filter(i -> i.getAccelerator() == (SWT.MOD3 | SWT.ARROW_LEFT)).findFirst().orElseThrow();
        assertTrue(stepOut.isEnabled(), "bound and enabled before the menu was ever opened");
        showView();
        // Showing the menu with no tab open disables Step Out; hiding it enables the item again,
        // so the key binding still fires while the menu is closed.
        assertFalse(stepOut.isEnabled());
        view.notifyListeners(SWT.Hide, new Event());
        assertTrue(stepOut.isEnabled());
    }

    @Test
    void nextPreviousAndCloseTab() {
        DocTab first = new DocTab(area(), "one");
        DocTab second = new DocTab(area(), "two");
        DescriptorTab nested = new DescriptorTab(area(), new ScriptJobTab(new CollectionSource(UUID.randomUUID(), "local", "shop", "orders")));
        // Adding two units makes the job panel's own navigation take part in Next and Previous
        // Tab.
        ScriptJobPanel job = (ScriptJobPanel) nested.getComponent();
        job.addUnit();
        job.addUnit();
        Supplier<Integer> unit = () -> ((NumberedUnit) job.getViewer().getStructuredSelection().getFirstElement()).getNumber();
        Map<String, MenuItem> items = showView();

        // The job's units move first; at their end the outer folder moves.
        select(items.get("Previous Tab"));
        assertEquals(1, unit.get());
        assertSame(nested, area().getActiveTab());
        select(items.get("Previous Tab"));
        assertSame(second, area().getActiveTab());
        select(items.get("Next Tab"));
        select(items.get("Next Tab"));
        assertEquals(2, unit.get());
        assertSame(nested, area().getActiveTab());
        select(items.get("Next Tab"));
        assertSame(first, area().getActiveTab());
        select(items.get("Previous Tab"));
        assertSame(nested, area().getActiveTab());

        // Closes the active job tab, leaving the two DocTabs in order.
        select(items.get("Close Tab"));
        assertEquals(List.of(first, second), area().getTabs());

        second.dirty = true;
        // Index 1 is "two", which is now dirty and answers CANCEL.
        area().getTabFolder().setSelection(1);
        select(items.get("Close Tab"));
        // A cancelled prompt keeps the tab; after the answer is changed to NO, it closes without
        // saving.
        assertTrue(second.isSaveCancelled());
        assertEquals(2, area().getTabs().size());
        second.answer = SWT.NO;
        select(items.get("Close Tab"));
        assertFalse(second.isSaveCancelled());
        assertEquals(List.of(first), area().getTabs());

        first.dirty = true;
        // The dirty "one" closes without being asked, leaving no tabs, so Close Tab becomes
        // disabled.
        select(items.get("Close Tab (No Prompt)"));
        assertTrue(area().getTabs().isEmpty());
        assertFalse(showView().get("Close Tab").isEnabled());
    }

    @Test
    void splitSideBySideAndJoinBackOnClose() {
        DocTab left = new DocTab(area(), "left");
        DocTab right = new DocTab(area(), "right");
        Map<String, MenuItem> items = showView();

        // The active tab, "right", moves to a second folder; a vertical split lays the two folders
        // side by side, in a HORIZONTAL SashForm.
        select(items.get("Split Vertically"));
        assertEquals(2, area().getFolders().size());
        SashForm sash = (SashForm) right.getFolder().getParent();
        assertEquals(SWT.HORIZONTAL, sash.getOrientation());
        assertSame(right, area().getActiveTab());
        assertSame(sash, left.getFolder().getParent());
        // With each folder holding one tab, no further split is offered.
        assertFalse(showView().get("Split Horizontally").isEnabled());

        // Closing the only tab of the split-off folder removes that folder, returns "left"
        // directly under the area and makes it active.
        select(items.get("Close Tab"));
        assertEquals(1, area().getFolders().size());
        assertSame(area(), left.getFolder().getParent());
        assertSame(left, area().getActiveTab());
    }

    @Test
    void splitShowsTheTabThatHeldTheFocus() {
        new DocTab(area(), "left");
        DocTab right = new DocTab(area(), "right");
        // A text field inside the right tab is given focus, so the split starts from a focused
        // control inside a tab.
        Text text = new Text((Composite) right.getControl(), SWT.BORDER);
        AppContext.getShell().open();
        // Drains pending events after opening the shell so that setFocus can succeed.
        while (display.readAndDispatch()) {
        }
        assertTrue(text.setFocus());

        select(showView().get("Split Horizontally"));
        assertTrue(right.getControl().isVisible());
    }

    @Test
    void savedTabKindIsRestoredOnStart() throws Exception {
        // The kind is registered only so that the entry written below is recognised as a known
        // type.
        TabKinds.register("TaskMonitorTab", TaskMonitorTab::new);
        NoteTab kind = new NoteTab();
        kind.getPreferences().put("note", "kept");
        new DescriptorTab(area(), kind);
        // A tab without a descriptor is not written to the open-tabs file.
        new DocTab(area(), "not saved");
        // Closing the shell writes the open-tabs file under the temp home.
        AppContext.getShell().close();
        Path file = home.resolve(AppContext.OPEN_TABS_FILE);
        // A saved tab that cannot be rebuilt is neither shown nor saved again.
        Files.writeString(file, "[{\"type\": \"TaskMonitorTab\", \"preferences\": {\"connectionId\": \"not-a-uuid\"}}," + Files.readString(file).substring(1));

        // A second AppContext restores from the edited file: only the note tab is rebuilt, with
        // its saved title.
        app = new AppContext(display);
        List<EditorTab> tabs = area().getTabs();
        assertEquals(1, tabs.size());
        assertEquals("NoteTab", tabs.get(0).getDescriptor().getType());
        assertEquals("Note kept", tabs.get(0).getTitle());
        assertInstanceOf(TabPanel.class, tabs.get(0).getControl());
        AppContext.getShell().close();
        // Closing again rewrites the file, and the entry that could not be rebuilt is gone.
        assertFalse(Files.readString(file).contains("TaskMonitorTab"));
    }

    @Test
    void mainToolbarOpensKindsAndRefreshes() {
        ToolItem[] tools = app.toolbarManager.toolBar.getItems();
        // Tool positions are fixed here: 0 opens a tab of the current kind, 1 shows the kinds
        // menu, 3 refreshes.
        ToolItem open = tools[0];
        assertTrue(open.getText().startsWith("Open "));
        open.notifyListeners(SWT.Selection, new Event());
        assertNotNull(area().getActiveTab().getDescriptor());

        tools[1].notifyListeners(SWT.Selection, new Event());
        MenuItem noteEntry = Arrays.stream(app.toolbarManager.getKindsMenu().getItems())
                .filter(i -> i.getText().equals("Note")).findFirst().orElseThrow();
        noteEntry.notifyListeners(SWT.Selection, new Event());
        assertEquals("NoteTab", area().getActiveTab().getDescriptor().getType());
        // Choosing a kind also renames the open button after that kind.
        assertEquals("Open Note", open.getText());

        ToolItem refresh = tools[3];
        // Refresh is disabled with no tab and enabled once a refreshable DocTab is active.
        assertFalse(refresh.isEnabled());
        DocTab tab = new DocTab(area(), "docs");
        assertTrue(refresh.isEnabled());
        refresh.notifyListeners(SWT.Selection, new Event());
        assertEquals(1, tab.refreshed);
    }

    @Test
    void fileExitClosesTheWindow() {
        Menu file = menu("File");
        // Exit is the last item of the File menu; after it no current AppContext is left.
        MenuItem exit = file.getItem(file.getItemCount() - 1);
        select(exit);
        assertNull(AppContext.getCurrent());
    }
}
