/*
 * Exercises how open editor tabs become context for the AI Helper. It uses a bare shell with an
 * EditorArea holding three anonymous tabs and the shared TabRegistry singleton. The registry
 * learns of tabs only through update, called by select with the area's tab list and the chosen
 * tab, so tests call select after opening or closing tabs. The TabAttachmentManager built in setup
 * reports each attachment change into notified. Teardown empties the registry so the next test
 * sees no tabs from a disposed shell.
 */
package t3.eldanex.gui.chatGPT.prompt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import t3.mcp.context.AttachedTab;
import t3.mcp.tabs.TabRegistry;
import t3.utils.widgets.editor.EditorArea;
import t3.utils.widgets.editor.EditorTab;

/** The open tabs as the AI Helper sees them: @-mentions, closing an attached tab, Follow Tab. */
class TabContextTest {

    Display display;
    Shell shell;
    EditorArea area;
    EditorTab orders;
    EditorTab customers;
    EditorTab monitor;
    /**
     * Each AttachedTab the manager reports, in order; a dropped attachment is reported as null.
     */
    List<AttachedTab> notified = new ArrayList<>();
    TabAttachmentManager manager;

    @BeforeEach
    void open() {
        display = Display.getDefault();
        shell = new Shell(display);
        area = new EditorArea(shell, SWT.NONE);
        orders = new EditorTab(area, "shop.orders") {};
        customers = new EditorTab(area, "shop.customers") {};
        monitor = new EditorTab(area, "Task Monitor") {};
        // customers starts as the selected tab; the Follow Tab test expects it to be attached
        // first.
        select(customers);
        // A prompt with no-op callbacks and an empty initial text serves as the manager's prompt.
        manager = new TabAttachmentManager(new PromptComposite(shell, () -> {}, () -> {}, () -> {}, ""),
                (Consumer<AttachedTab>) notified::add);
    }

    @AfterEach
    void close() {
        shell.dispose();
        TabRegistry.getInstance().update(List.of(), null);
    }

    /**
     * Pushes the area's current tabs and the selection into the registry; tab may be null for no
     * selection.
     */
    void select(EditorTab tab) {
        TabRegistry.getInstance().update(area.getTabs(), tab);
    }

    /**
     * Looks up the registry's AttachedTab whose name equals the tab's title; get() throws if none
     * matches.
     */
    AttachedTab described(EditorTab tab) {
        return TabRegistry.getInstance().getOpenTabs().stream().filter(t -> t.tabName().equals(tab.getTitle())).findFirst().get();
    }

    @Test
    void mentionOffersMatchingTabsAndChoiceDropsToken() {
        // Without an '@' before the caret there is no mention.
        assertTrue(MentionParser.parse("count orders", 5).isEmpty());
        // With the caret at 10, the end of "count @ord", the mention starts at 6, the index of
        // '@', and its query is the text after it, "ord".
        SelectionRange mention = (SelectionRange) MentionParser.parse("count @ord", 10).get();
        assertEquals(6, mention.getStart());
        assertEquals("ord", mention.getQuery());
        // Of "shop.orders", "shop.customers" and "Task Monitor", only the first matches "ord".
        List<AttachedTab> matches = TabSearch.search(mention.getQuery(), TabRegistry.getInstance().getOpenTabs());
        assertEquals(List.of(described(orders)), matches);
        // An empty query matches all three open tabs.
        assertEquals(3, TabSearch.search("", TabRegistry.getInstance().getOpenTabs()).size());

        List<AttachedTab> chosen = new ArrayList<>();
        // The popup hangs off a throwaway Text; confirmed tabs go into chosen.
        TabQueryPopup popup = new TabQueryPopup(new Text(shell, SWT.NONE), chosen::add);
        popup.show(mention.getQuery(), matches);
        assertTrue(popup.isOpen());
        // Confirming passes the highlighted match to chosen and closes the popup.
        popup.confirmSelection();
        assertEquals(matches, chosen);
        assertFalse(popup.isOpen());
        // Deleting the range from 6 up to the caret removes "@ord" and leaves "count ".
        assertEquals("count ", TextEditHelper.deleteRange("count @ord", mention).getText());
    }

    @Test
    void arrowKeyInPromptPicksAnotherMentionedTab() {
        // This prompt always reports that it can send.
        PromptComposite prompt = new PromptComposite(shell, () -> {}, () -> {}, () -> {}, "") {
            @Override
            public boolean canSend() {
                return true;
            }
        };
        List<AttachedTab> chosen = new ArrayList<>();
        // Picked tabs go into chosen; the remove and empty callbacks are no-ops here.
        TabAttachmentController mentions = new TabAttachmentController(prompt, shell, chosen::add, id -> {}, () -> {});
        mentions.initialize();
        // Every key in the prompt is routed through the controller first.
        prompt.setKeyFilter((java.util.function.Function<KeyEvent, Boolean>) e -> mentions.handleKey(e, () -> {}));
        // Each text change re-evaluates the mention, with no tab attached.
        prompt.setCompletionSource(() -> mentions.onTextChanged(null));
        Text editor = prompt.getEditor();
        // "about @" with the caret after '@' is an empty mention, which lists every tab; the
        // MouseUp lets the controller see the caret there.
        editor.setText("about @");
        editor.setSelection(7);
        editor.notifyListeners(SWT.MouseUp, new Event());
        // Each key is sent as KeyDown then KeyUp, as typing would. ARROW_DOWN moves the highlight
        // and CR confirms, which must pick orders.
        for (int key : new int[] {SWT.ARROW_DOWN, SWT.CR}) {
            Event event = new Event();
            event.keyCode = key;
            editor.notifyListeners(SWT.KeyDown, event);
            editor.notifyListeners(SWT.KeyUp, event);
        }
        assertEquals(List.of(described(orders)), chosen);
    }

    @Test
    void closingAttachedTabDropsAttachment() {
        // Hooked to the registry's removal events and unhooked at the end, so later tests do not
        // call a stale manager.
        Consumer<java.util.UUID> closed = manager::onTabClosed;
        TabRegistry.getInstance().addTabRemovedListener(closed);
        manager.setAttachedTab(described(orders));
        // Closing an unattached tab keeps the attachment.
        customers.close(true);
        // The registry sees the closed tab only after this update.
        select(monitor);
        assertEquals(described(orders), manager.getAttachedTab());
        orders.close(true);
        select(monitor);
        assertNull(manager.getAttachedTab());
        // The manager reports the dropped attachment exactly once, as null. singletonList is used
        // because List.of rejects null elements.
        assertEquals(java.util.Collections.singletonList(null), notified);
        TabRegistry.getInstance().removeTabRemovedListener(closed);
    }

    @Test
    void removedAttachmentIsReportedOnceAndDisposedControllerStopsListening() {
        List<java.util.UUID> closed = new ArrayList<>();
        int[] emptied = {0};
        // No prompt is given. closed collects ids of removed attachments, and emptied counts the
        // callback for an emptied attachment.
        TabAttachmentController mentions = new TabAttachmentController(null, shell, t -> {}, closed::add, () -> emptied[0]++);
        mentions.registerListener();
        mentions.handleKey(null, () -> {}); // a key while no tab is attached reports nothing
        // Attaches orders through a text change.
        mentions.onTextChanged(described(orders));
        // Closes a copy of the list, since closing tabs changes the area's own list.
        List.copyOf(area.getTabs()).forEach(t -> t.close(true));
        // With no tab left, the registry drops all three.
        select(null);
        boolean[] shown = {true};
        // Every 500 ms, while shown[0] is true, posts an Escape press and release through the OS
        // queue, then re-arms itself, so any notice that appears is closed.
        display.timerExec(500, new Runnable() { // Escape closes the notice, again until it has gone
            public void run() {
                if (shown[0]) {
                    Event esc = new Event();
                    esc.type = SWT.KeyDown;
                    esc.keyCode = SWT.ESC;
                    display.post(esc);
                    esc.type = SWT.KeyUp;
                    display.post(esc);
                    display.timerExec(500, this);
                }
            }
        });
        // With the attachment gone, this key brings up a notice, and the call returns once a
        // posted Escape has closed it.
        mentions.handleKey(null, () -> {});
        shown[0] = false;
        assertEquals(1, emptied[0]);
        // One removed id per closed tab: three.
        assertEquals(3, closed.size());
        mentions.dispose();
        // Registers a new tab first so its later removal would reach a still-listening controller.
        select(new EditorTab(area, "shop.lines") {});
        area.getTabs().get(0).close(true);
        select(null);
        // After dispose, removing the new tab adds nothing.
        assertEquals(3, closed.size());
    }

    @Test
    void followTabAttachesSelectedTabUntilTurnedOff() {
        int[] changes = {0};
        FollowTabController follow = new FollowTabController(manager, shell, () -> changes[0]++);
        // Starting to follow attaches the selected tab, customers, at once.
        follow.initialize();
        assertEquals(described(customers), manager.getAttachedTab());
        select(orders);
        // Pumps pending events until none is left, so the controller can react to the selection
        // change.
        while (display.readAndDispatch()) {
        }
        assertEquals(described(orders), manager.getAttachedTab());
        follow.setFollowing(false);
        select(monitor);
        while (display.readAndDispatch()) {
        }
        // With following off, selecting monitor keeps orders attached.
        assertEquals(described(orders), manager.getAttachedTab());
        // The change callback ran exactly twice over the steps above.
        assertEquals(2, changes[0]);
    }
}
