/*
 * Shows a Follow Tab check item and a clickable label naming the locked tab, with two callbacks
 * supplied by the creator. The toggle and the label pass this bar to their listener objects. State
 * comes back in through setFollowing and setLockedTab, which only update the display. Each label
 * click builds a fresh popup menu of the registry's open tabs and marks the locked one; the menu
 * is disposed after it hides or when the label is disposed.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.gui.icons.SliderDotImages;
import t3.utils.gui.icons.SliderDotState;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtil;
import t3.utils.swt.ToolBarFactory;

/**
 * The "Follow Tab" toggle plus a label showing the locked tab.
 *
 * <p>Clicking the label opens a context menu listing every open tab; picking one
 * notifies a selection listener so the caller can lock onto it.</p>
 */
class TabLockBar extends Composite {
    private static final String NO_TAB_TEXT = "No active tab";
    private static final int MAX_LABEL_LENGTH = 48;

    /**
     * Neither callback is called in this class itself; the listener objects created with this bar
     * receive it.
     */
    final Consumer onFollowChanged;
    final Consumer onTabPicked;

    /**
     * An SWT cursor is a system resource, so the one created here is disposed together with the
     * bar.
     */
    private final Cursor handCursor;

    ToolItem followItem;
    private Label tabLabel;

    private t3.mcp.context.AttachedTab lockedTab;
    /**
     * This starts false, so the toggle is built unchecked and shows the unlocked image.
     */
    boolean following;

    TabLockBar(Composite parent,
            Consumer<Boolean> onFollowChanged,
            Consumer<t3.mcp.context.AttachedTab> onTabPicked) {
        super(parent, SWT.NONE);
        this.onFollowChanged = onFollowChanged;
        this.onTabPicked = onTabPicked;
        this.handCursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);
        addDisposeListener(e -> handCursor.dispose());

        setLayout(GridLayoutBuilder.swtDefaults().numColumns(2).margins(0, 0).spacing(4, 0).create());
        setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

        createFollowItem(this);
        createTabLabel(this);

        // Both updates run once here, so the toggle image and the "No active tab" text show before
        // any state is set.
        updateFollowImage();
        updateTabLabel();
    }

    private void createFollowItem(Composite parent) {
        var followBar = (ToolBar) ToolBarFactory.PLAIN.create(parent);
        followBar.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).create());
        followItem = new ToolItem(followBar, SWT.CHECK);
        followItem.setText("Follow Tab");
        followItem.setSelection(following);
        followItem.addSelectionListener(new ContextLockToggleListener(this));
    }

    private void createTabLabel(Composite parent) {

        tabLabel = new Label(parent, SWT.NONE);
        tabLabel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        tabLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        tabLabel.setCursor(handCursor);
        tabLabel.setToolTipText("Click to pick a tab to lock onto");
        tabLabel.addMouseListener(new MouseDownHandler(this));
    }

    /**
     * Syncs the follow toggle and its image with the given state.
     */
    void setFollowing(boolean following) {
        // This only updates the display; onFollowChanged is not run here.
        this.following = following;
        if (!SwtUtil.isDisposed(followItem)) {
            followItem.setSelection(following);
        }
        updateFollowImage();
    }

    void setLockedTab(t3.mcp.context.AttachedTab tab) {
        this.lockedTab = tab;
        updateTabLabel();
    }

    final void updateFollowImage() {
        if (SwtUtil.isDisposed(followItem)) {
            return;
        }
        followItem.setImage(
            SliderDotImages.getImage(following
                ? SliderDotState.LockLocked
                : SliderDotState.LockUnlocked));
    }

    private void updateTabLabel() {
        if (SwtUtil.isDisposed(tabLabel)) {
            return;
        }
        tabLabel.setText(describeTab(lockedTab));

        var lockPanel = tabLabel.getParent();
        if (!SwtUtil.isDisposed(lockPanel)) {
            // The new text can change the label's width, so its parent, this bar, is laid out
            // again.
            lockPanel.layout(true, true);
        }
    }

    private static String describeTab(t3.mcp.context.AttachedTab tab) {
        if (tab == null) {
            return NO_TAB_TEXT;
        }
        // A null tab type falls back to "Tab", the same word used for types without a case.
        var kind = tab.tabType() != null ? tabTypeName(tab.tabType()) : "Tab";
        // A title that already names the kind, e.g. "Aggregation: orders", is not prefixed twice.
        var subject = StringUtils.defaultIfBlank(StringUtils.removeStart(tab.tabName(), kind + ": "), "Untitled");
        // A tab with a null or blank name is named "Untitled", so a nameless VIEW tab shows "View:
        // Untitled".
        var desc = kind + ": " + subject;
        // Example: a 60-character description keeps its first 47 characters plus an ellipsis, 48
        // characters in all.
        if (desc.length() > MAX_LABEL_LENGTH) {
            return desc.substring(0, MAX_LABEL_LENGTH - 1) + "\u2026";
        }
        return desc;
    }

    private static String tabTypeName(t3.mcp.context.TabType type) {
        final String typeName;
        switch (type) {
            case INTELLISHELL ->
                typeName = "IntelliShell";
            case COLLECTION_VIEWER ->
                typeName = "Collection";
            case AGGREGATION ->
                typeName = "Aggregation";
            case VIEW ->
                typeName = "View";
            // Tab types other than the four listed above show as "Tab".
            default ->
                typeName = "Tab";
        }
        return typeName;
    }

    /**
     * Each call builds a new menu, disposed once it closes or with the label, whichever comes
     * first.
     */
    final void showTabMenu() {
        if (SwtUtil.isDisposed(tabLabel)) {
            return;
        }

        var menu = new Menu(tabLabel);

        DisposeListener disposeMenu = e -> {
            if (!menu.isDisposed()) {
                menu.dispose();
            }
        };
        // If the label is disposed while the menu is still alive, this listener disposes the menu
        // along with it.
        tabLabel.addDisposeListener(disposeMenu);
        // Closing comes before the picked item's selection, so the menu goes only after it.
        menu.addListener(SWT.Hide, e -> getDisplay().asyncExec(() -> {
            if (!tabLabel.isDisposed()) {
                // Unhooking the listener stops each opened menu from leaving a listener behind on
                // the label.
                tabLabel.removeDisposeListener(disposeMenu);
            }
            // This runs the same guarded disposal directly; the event argument is unused, so
            // passing null is fine.
            disposeMenu.widgetDisposed(null);
        }));

        List<t3.mcp.context.AttachedTab> openTabs = t3.mcp.tabs.TabRegistry.getInstance().getOpenTabs();
        // An empty registry still produces a menu, holding one disabled placeholder item.
        if (openTabs.isEmpty()) {
            var emptyItem = new MenuItem(menu, SWT.PUSH);
            emptyItem.setText("(no open tabs)");
            emptyItem.setEnabled(false);
        } else {
            for (var openTab : openTabs) {
                var item = new MenuItem(menu, SWT.PUSH);
                item.setText(menuItemText(openTab));

                // Tabs are compared by id, so a different object for the same tab is still marked
                // as locked.
                if (lockedTab != null && lockedTab.tabId().equals(openTab.tabId())) {
                    item.setImage(
                        SliderDotImages.getImage(SliderDotState.LockLocked));
                }
                item.addSelectionListener(new TabSelectionListener(this, openTab));
            }
        }

        // Anchors the menu's top-left corner at the label's bottom-left corner, in display
        // coordinates.
        menu.setLocation(tabLabel.toDisplay(0, tabLabel.getSize().y));
        menu.setVisible(true);
    }

    private static String menuItemText(t3.mcp.context.AttachedTab tab) {
        var sb = new StringBuilder();
        sb.append(StringUtils.defaultIfBlank(tab.tabName(), "Untitled"));

        // Example: name orders, database shop and collection orders give "orders  — shop /
        // orders"; the collection shows only when a database does.
        if (StringUtils.isNotBlank(tab.databaseName())) {
            sb.append("  \u2014  ").append(tab.databaseName());
            if (StringUtils.isNotBlank(tab.collectionName())) {
                sb.append(" / ").append(tab.collectionName());
            }
        }
        return sb.toString();
    }

}
