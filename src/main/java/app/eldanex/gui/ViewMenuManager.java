/*
 * Construction only stores collaborators, and createMenu must run once before anything else,
 * because it fills every item field that updateMenuState, enableDocumentShortcuts and the setters
 * read. Each document action resolves its DocumentView through the app context at the moment it
 * runs, so it follows whichever editor area the supplier gives then and does nothing when there is
 * none. createMenu also registers a ViewMenuListener and runs updateMenuState once. The public
 * setters let other code switch groups of items on or off as the context changes.
 */
package app.eldanex.gui;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

import t3.eldanex.gui.chatGPT.prompt.AiHelperState;
import t3.utils.Edition;
import t3.utils.Feature;
import app.utils.docsview.DocumentPane;
import app.utils.docsview.DocumentView;
import app.utils.docsview.ViewMode;
import t3.utils.gui.AppMenuItem;
import t3.utils.gui.Tabs;
import t3.utils.shortcuts.ShortcutBinder;
import t3.utils.shortcuts.ShortcutId;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.swt.SwtUtil;
import t3.utils.widgets.editor.EditorArea;
import t3.utils.widgets.editor.EditorTabFolder;

/**
 * Builds the View menu and keeps each item's enabled, checked and label state matched to the
 * editor area returned by editorAreaSupplier.
 */
public class ViewMenuManager {

    /**
     * The View submenu; it is null until createMenu runs.
     */
    Menu viewMenu;
    /**
     * Starts disabled; setRefreshViewEnabled switches it.
     */
    AppMenuItem refreshViewItem;
    /**
     * Null when the edition lacks the saved queries and history feature.
     */
    AppMenuItem historyManagerItem;
    /**
     * Maps an editor area to its DocumentView; every document action and state update goes through
     * it.
     */
    final AppContext appWindow;
    /**
     * The four tab items start disabled; setSplitAndTabsEnabled and setTabItemsEnabled switch them
     * as a group.
     */
    AppMenuItem nextTabItem;
    AppMenuItem previousTabItem;
    AppMenuItem closeTabItem;
    AppMenuItem closeTabNoPromptItem;
    /**
     * Null in a restricted edition, which is why updateMenuState checks it before relabeling.
     */
    AppMenuItem globalToolbarItem;
    /**
     * Built by createStepItems; updateStepItems enables each item from the active pane.
     */
    private StepMenuItems stepItems;
    private AppMenuItem splitHorizontallyItem;
    private AppMenuItem splitVerticallyItem;
    /**
     * Queried on every use rather than cached, so actions act on the editor area that is current
     * when they run; CloseTabListener also reads it.
     */
    final Supplier<EditorArea> editorAreaSupplier;
    /**
     * Parent menu that the View submenu is created under.
     */
    private final Menu menu;
    /**
     * updateMenuState mirrors the document's selection into all three check items; applyViewMode
     * sets exactly one of them.
     */
    AppMenuItem treeViewItem;
    AppMenuItem tableViewItem;
    AppMenuItem jsonViewItem;
    private MenuItem refreshDocumentItem;
    /**
     * Supplies key bindings to bindShortcut and createCheckItem.
     */
    private final ShortcutTable shortcutTable;

    /**
     * Creates no widgets; createMenu builds them later.
     */
    ViewMenuManager(final AppContext appWindow, final Menu menu, final Supplier<EditorArea> editorAreaSupplier, final ShortcutTable shortcutTable) {
        this.appWindow = appWindow;
        this.menu = menu;
        this.editorAreaSupplier = editorAreaSupplier;
        this.shortcutTable = shortcutTable;
    }

    /**
     * Builds items in display order, with separators between the groups. It must run before any
     * other method, because those dereference the item fields it sets.
     */
    void createMenu() {
        viewMenu = MenuHelper.createSubmenu(menu, "&View");
        refreshViewItem = createRefreshViewItem(viewMenu);
        // The document is looked up at click time; with no DocumentView for the current editor
        // area, the action does nothing.
        refreshDocumentItem = MenuHelper.createItem(viewMenu, "Refres&h Document",
                () -> {
                    DocumentView doc = appWindow.getDocumentView(editorAreaSupplier.get());
                    if (doc != null) doc.refreshDocument();
                }, SWT.PUSH);
        MenuUtils.addSeparator(viewMenu);
        stepItems = createStepItems(viewMenu);
        MenuUtils.addSeparator(viewMenu);
        createViewModeItems(viewMenu);
        // Added only after createViewModeItems has set all three fields, since each listener
        // updates all three check states.
        addViewModeListeners(treeViewItem, tableViewItem, jsonViewItem);
        MenuUtils.addSeparator(viewMenu);
        createNavigationItems( viewMenu);
        MenuUtils.addSeparator(viewMenu);
        // The active tab is taken at click time and passed on as is, even when no tab is active.
        MenuHelper.createActionItem(viewMenu, "AI Helper View", () -> AiHelperState.open(editorAreaSupplier.get().getActiveTab()));
        MenuUtils.addSeparator(viewMenu);
        // Split Vertically passes SWT.HORIZONTAL and Split Horizontally passes SWT.VERTICAL to
        // EditorArea.split, each for the active tab at click time.
        splitVerticallyItem = MenuHelper.createActionItem(viewMenu, "Split Vertically", () -> editorAreaSupplier.get().split(editorAreaSupplier.get().getActiveTab(), SWT.HORIZONTAL));
        splitHorizontallyItem = MenuHelper.createActionItem(viewMenu, "Split Horizontally", () -> editorAreaSupplier.get().split(editorAreaSupplier.get().getActiveTab(), SWT.VERTICAL));
        MenuUtils.addSeparator(viewMenu);
        historyManagerItem = createHistoryItem(viewMenu);
        MenuUtils.addSeparator(viewMenu);
        // Stores null in a restricted edition.
        globalToolbarItem = this.createGlobalToolbarItem(this.viewMenu);
        viewMenu.addMenuListener( new ViewMenuListener(this) );
        // updateMenuState may disable the document items when there is no document.
        // enableDocumentShortcuts runs afterwards so that those items stay enabled while the menu
        // is closed.
        updateMenuState();
        enableDocumentShortcuts();
    }

    /**
     * While the menu is closed, Refresh Document and the step items stay enabled so that their
     * shortcuts work; each action checks for itself whether it applies.
     */
    void enableDocumentShortcuts() {
        SwtUtil.setEnabled(refreshDocumentItem, true);
        SwtUtil.setEnabled(stepItems.getStepIntoColumnItem(), true);
        SwtUtil.setEnabled(stepItems.getStepIntoCellItem(), true);
        SwtUtil.setEnabled(stepItems.getStepOutItem(), true);
    }

    /**
     * Recomputes state from the current editor area. Listed items go to MenuHelper.updateItems
     * first; then the view-mode checks, Refresh Document and the step items are set from the
     * DocumentView and its active pane. With no document, everything document-related is disabled
     * and unchecked.
     */
    final void updateMenuState() {
        // Refresh Document and the step items are left out of this list; they are set below from
        // the pane.
        MenuHelper.updateItems( viewMenu, true, new MenuItem[]{ refreshViewItem, treeViewItem, tableViewItem, jsonViewItem, nextTabItem, previousTabItem, closeTabItem, closeTabNoPromptItem, splitHorizontallyItem, splitVerticallyItem, historyManagerItem, globalToolbarItem } );

        // pane stays null when there is no document, and that null flows into both the Refresh
        // Document and the step-item decisions.
        DocumentView doc = this.appWindow.getDocumentView(this.editorAreaSupplier.get());
        DocumentPane pane = null;
        boolean refreshable = false;
        if (doc != null) {
            pane = doc.getActivePane();
            refreshable = doc.isRefreshable();
            this.setViewModeEnabled(true);
            this.treeViewItem.setSelection(doc.isTreeViewSelected());
            this.tableViewItem.setSelection(doc.isTableViewSelected());
            this.jsonViewItem.setSelection(doc.isJsonViewSelected());
        } else {
            this.setViewModeEnabled(false);
            this.treeViewItem.setSelection(false);
            this.tableViewItem.setSelection(false);
            this.jsonViewItem.setSelection(false);
        }

        // The shortcut is reapplied on every update, before the enabled state is set.
        ShortcutBinder.applyShortcut(this.refreshDocumentItem, ShortcutId.MAIN_MENU_VIEW_REFRESH_DOCUMENT);
        if (pane != null) {
            // Needs both conditions: for example, a refreshable document whose active pane reports
            // canRefresh false leaves the item disabled.
            this.refreshDocumentItem.setEnabled(pane.canRefresh() && refreshable);
        } else {
            this.refreshDocumentItem.setEnabled(false);
        }
        // A null pane disables all three step items.
        this.updateStepItems(pane);
        // Absent in restricted editions; otherwise the label flips with GlobalToolbar.isShown.
        if( null != this.globalToolbarItem )
            this.globalToolbarItem.setText( GlobalToolbar.isShown() ? "Hide Global Toolbar" : "Show Global Toolbar" );
    }

    /**
     * Reapplies each step item's shortcut, then enables the item only when pane is non-null and
     * the pane reports that step as possible.
     */
    private void updateStepItems(DocumentPane pane) {
        ShortcutBinder.applyShortcut(this.stepItems.getStepIntoColumnItem(), ShortcutId.MAIN_MENU_VIEW_STEP_INTO_COLUMN);
        ShortcutBinder.applyShortcut(this.stepItems.getStepIntoCellItem(), ShortcutId.MAIN_MENU_VIEW_STEP_INTO_CELL);
        ShortcutBinder.applyShortcut(this.stepItems.getStepOutItem(), ShortcutId.MAIN_MENU_VIEW_STEP_OUT);
        if (pane != null) {
            stepItems.getStepIntoColumnItem().setEnabled(pane.canStepIntoColumn());
        } else {
            stepItems.getStepIntoColumnItem().setEnabled(false);
        }
        if (pane != null) {
            stepItems.getStepIntoCellItem().setEnabled(pane.canStepIntoCell());
        } else {
            stepItems.getStepIntoCellItem().setEnabled(false);
        }
        if (pane != null) {
            stepItems.getStepOutItem().setEnabled(pane.canStepOut());
        } else {
            stepItems.getStepOutItem().setEnabled(false);
        }
    }

    private void createNavigationItems( final Menu menu ) {

        // The lambdas call the supplier at click time, so traversal uses the top control and tab
        // folder current then.
        this.nextTabItem = this.createNextTabItem( menu, () -> traverse( editorAreaSupplier.get().getTopControl(), editorAreaSupplier.get().getTabFolder(), SWT.TRAVERSE_PAGE_NEXT ));
        this.previousTabItem = this.createPreviousTabItem( menu,  () -> traverse( editorAreaSupplier.get().getTopControl(), editorAreaSupplier.get().getTabFolder(), SWT.TRAVERSE_PAGE_PREVIOUS ));
        this.closeTabItem = this.createCloseTabItem(menu);
        this.closeTabNoPromptItem = this.createCloseTabNoPromptItem(menu);
    }

    /**
     * Tries the nested tab control first. When the top control is a TabFolderControl and it
     * switched its own tab, the outer folder is left alone; otherwise the outer tab folder
     * traverses unless it is disposed. For example, if the nested control has no next tab,
     * selectNextTab returns false and the outer folder moves instead.
     */
    private void traverse(  Control currentTop, EditorTabFolder tabFolder, int traversal ) {
        // The disposal check comes before the instanceof test, so a disposed top control falls
        // through to the outer folder.
        if (!SwtUtil.isDisposed(currentTop) && currentTop instanceof Tabs.TabFolderControl && traverseNested(currentTop, traversal)) {
            // the inner tab control already switched its own tab
        } else if (SwtUtil.isDisposed(tabFolder)) {
            // no tab folder to traverse
        } else {
            tabFolder.traverse( traversal );
        }
    }

    /**
     * A true result means the selection already changed. Precondition:
     * currentTop is a TabFolderControl. Any traversal other than page next or page previous gives
     * false.
     */
    private boolean traverseNested( Control currentTop, int traversal ) {
        if (traversal == SWT.TRAVERSE_PAGE_PREVIOUS) {
            return ((Tabs.TabFolderControl) currentTop).selectPreviousTab();
        }
        if (traversal == SWT.TRAVERSE_PAGE_NEXT) {
            return ((Tabs.TabFolderControl) currentTop).selectNextTab();
        }
        return false;
    }

    /**
     * Creates the three check items with their shortcuts; addViewModeListeners attaches the
     * behavior separately.
     */
    private void createViewModeItems(final Menu menu) {
        treeViewItem = MenuHelper.createCheckItem(menu, "&Tree View", ShortcutId.MAIN_MENU_VIEW_ENABLE_TREE_VIEW, shortcutTable);
        tableViewItem = MenuHelper.createCheckItem(menu, "Ta&ble View", ShortcutId.MAIN_MENU_VIEW_ENABLE_TABLE_VIEW, shortcutTable);
        jsonViewItem = MenuHelper.createCheckItem(menu, "&JSON View", ShortcutId.MAIN_MENU_VIEW_ENABLE_JSON_VIEW, shortcutTable);
    }

    /**
     * Each step action looks up the document at click time and does nothing without one; the three
     * items go into one StepMenuItems holder.
     */
    @NotNull
    private StepMenuItems createStepItems(final Menu menu) {
        final AppMenuItem intoColumnItem =
                MenuHelper.createItem(menu, "&Step Into Column",
                        () -> {
                            DocumentView doc = this.appWindow.getDocumentView(this.editorAreaSupplier.get());
                            if (doc != null) doc.stepIntoColumn();
                        }, SWT.NONE);
        final AppMenuItem intoCellItem =
                MenuHelper.createItem(menu, "Step Into &Cell",
                        () -> {
                            DocumentView doc = this.appWindow.getDocumentView(this.editorAreaSupplier.get());
                            if (doc != null) doc.stepIntoCell();
                        }, SWT.NONE);
        final AppMenuItem outItem =
                MenuHelper.createItem(menu, "Step &Out",
                        () -> {
                            DocumentView doc = this.appWindow.getDocumentView(this.editorAreaSupplier.get());
                            if (doc != null) doc.stepOut();
                        }, SWT.NONE);
        return new StepMenuItems(intoColumnItem, intoCellItem, outItem);
    }

    /**
     * Starts disabled; selection is handled by a RefreshViewListener bound to this manager.
     */
    protected AppMenuItem createRefreshViewItem( final Menu menu ) {

        final AppMenuItem refreshViewItem = MenuHelper.createPushItem(menu, "&Refresh View");
        ShortcutBinder.bindShortcut(refreshViewItem, ShortcutId.MAIN_MENU_VIEW_REFRESH_VIEW, shortcutTable);
        refreshViewItem.setEnabled(false);
        refreshViewItem.addSelectionListener( new RefreshViewListener(this));
        return refreshViewItem;
    }

    /**
     * Returns null, with no item added, in a restricted edition. The initial label is replaced by
     * updateMenuState according to GlobalToolbar.isShown.
     */
    protected AppMenuItem createGlobalToolbarItem( final Menu menu ) {

        if( Edition.current().isRestricted() ) return null;
        final AppMenuItem item = MenuHelper.createPushItem(menu, "Show Global Toolbar");
        ShortcutBinder.bindShortcut(item, ShortcutId.MAIN_MENU_VIEW_TOGGLE_GLOBAL_TOOLBAR, shortcutTable);
        item.addSelectionListener( new GlobalToolbarToggleListener( this ) );
        return item;
    }
    /**
     * Returns null without adding an item when the feature is unavailable; otherwise the item
     * starts disabled until setHistoryEnabled turns it on.
     */
    protected AppMenuItem createHistoryItem( final Menu menu ) {

        if( !Edition.isFeatureAvailable(Feature.SAVED_QUERIES_AND_HISTORY) ) {
            return null;
        }
        final AppMenuItem historyItem = MenuHelper.createPushItem(menu, "History Manager...");
        historyItem.setEnabled(false);
        historyItem.addSelectionListener( new HistoryManagerListener( this ));
        return historyItem;
    }

    /**
     * Starts disabled; CloseTabListener closes the active tab, passing false.
     */
    protected AppMenuItem createCloseTabItem(final Menu menu) {
        final AppMenuItem closeTabItem = MenuHelper.createPushItem(menu, "C&lose Tab");
        ShortcutBinder.bindShortcut(closeTabItem, ShortcutId.MAIN_MENU_VIEW_CLOSE_TAB, shortcutTable);
        closeTabItem.setEnabled(false);
        closeTabItem.addSelectionListener(new CloseTabListener(this));
        return closeTabItem;
    }

    /**
     * Same setup as Close Tab, but it has its own shortcut id and uses CloseTabNoPromptListener.
     */
    protected AppMenuItem createCloseTabNoPromptItem(final Menu menu) {
        final AppMenuItem closeTabItem = MenuHelper.createPushItem(menu, "C&lose Tab (No Pro&mpt)");
        ShortcutBinder.bindShortcut(closeTabItem, ShortcutId.MAIN_MENU_VIEW_CLOSE_TAB_NO_PROMPT, shortcutTable);
        closeTabItem.setEnabled(false);
        closeTabItem.addSelectionListener(new CloseTabNoPromptListener(this));
        return closeTabItem;
    }

    /**
     * Starts disabled; the given action runs on selection.
     */
    protected AppMenuItem createNextTabItem(final Menu menu, final Runnable action) {
        final AppMenuItem nextTabItem = MenuHelper.createItem(menu, "Ne&xt Tab", action, SWT.PUSH);
        nextTabItem.setEnabled(false);
        ShortcutBinder.bindShortcut(nextTabItem, ShortcutId.MAIN_MENU_VIEW_NEXT_TAB, shortcutTable);
        return nextTabItem;
    }

    /**
     * Starts disabled; the given runnable runs on selection.
     */
    protected AppMenuItem createPreviousTabItem(final Menu menu, final Runnable runnable) {
        final AppMenuItem previousTabItem = MenuHelper.createItem(menu, "&Previous Tab", runnable, SWT.PUSH);
        previousTabItem.setEnabled(false);
        ShortcutBinder.bindShortcut(previousTabItem, ShortcutId.MAIN_MENU_VIEW_PREVIOUS_TAB, shortcutTable);
        return previousTabItem;
    }

    /**
     * Each listener asks applyViewMode for one mode, together with the check pattern that should
     * follow; for example, Table gives false, true, false.
     */
    protected void addViewModeListeners(final AppMenuItem treeViewItem, final AppMenuItem tableViewItem, final AppMenuItem jsonViewItem) {
        treeViewItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> applyViewMode(true, false, false, ViewMode.TREE)));
        tableViewItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> applyViewMode(false, true, false, ViewMode.TABLE)));
        jsonViewItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> applyViewMode(false, false, true, ViewMode.JSON)));
    }

    /**
     * Sets the mode on the current document, then rewrites the three checks only if the document
     * reports that mode as active. Otherwise the items keep whatever check state they have, and
     * with no document nothing changes.
     */
    private void applyViewMode(final boolean treeViewModeItemSelection,
                               final boolean tableViewModeItemSelection,
                               final boolean jsonViewModeItemSelection,
                               final ViewMode viewMode) {
        final DocumentView doc = this.appWindow.getDocumentView(this.editorAreaSupplier.get());
        if (doc != null) {
            doc.setViewMode(viewMode);
            if (isViewModeActive(doc, viewMode)) {
                this.treeViewItem.setSelection(treeViewModeItemSelection);
                this.tableViewItem.setSelection(tableViewModeItemSelection);
                this.jsonViewItem.setSelection(jsonViewModeItemSelection);
            }
        }
    }

    /**
     * Maps each mode to the document's matching active query; any other mode gives false.
     */
    private boolean isViewModeActive(final DocumentView target, final ViewMode viewMode) {
        if (viewMode.equals(ViewMode.JSON)) {
            return target.isJsonViewActive();
        } else if (viewMode.equals(ViewMode.TABLE)) {
            return target.isTableViewActive();
        } else if (viewMode.equals(ViewMode.TREE)) {
            return target.isTreeViewActive();
        }
        return false;
    }

    /**
     * Switches all three view-mode items together; updateMenuState passes whether a document
     * exists.
     */
    public void setViewModeEnabled(final boolean enabled) {
        SwtUtil.setEnabled(treeViewItem, enabled);
        SwtUtil.setEnabled(tableViewItem, enabled);
        SwtUtil.setEnabled(jsonViewItem, enabled);
    }

    public void setRefreshViewEnabled(final boolean enabled) {
        SwtUtil.setEnabled(refreshViewItem, enabled);
    }

    /**
     * Tab items follow tabEnabled and split items follow splitEnabled independently; for example,
     * (true, false) allows tab switching and closing but no split.
     */
    public void setSplitAndTabsEnabled(final boolean tabEnabled, final boolean splitEnabled) {
        SwtUtil.setEnabled(closeTabItem, tabEnabled);
        SwtUtil.setEnabled(closeTabNoPromptItem, tabEnabled);
        SwtUtil.setEnabled(previousTabItem, tabEnabled);
        SwtUtil.setEnabled(nextTabItem, tabEnabled);
        SwtUtil.setEnabled(splitHorizontallyItem, splitEnabled);
        SwtUtil.setEnabled(splitVerticallyItem, splitEnabled);
    }

    /**
     * Unlike setSplitAndTabsEnabled, this always disables both split items, whatever the value of
     * enabled.
     */
    public void setTabItemsEnabled(final boolean enabled) {
        SwtUtil.setEnabled(closeTabItem, enabled);
        SwtUtil.setEnabled(closeTabNoPromptItem, enabled);
        SwtUtil.setEnabled(previousTabItem, enabled);
        SwtUtil.setEnabled(nextTabItem, enabled);
        SwtUtil.setEnabled(splitHorizontallyItem, false);
        SwtUtil.setEnabled(splitVerticallyItem, false);
    }

    /**
     * historyManagerItem is null when the edition lacks the history feature.
     */
    public void setHistoryEnabled(final boolean enabled) {
        SwtUtil.setEnabled(historyManagerItem, enabled);
    }
}
