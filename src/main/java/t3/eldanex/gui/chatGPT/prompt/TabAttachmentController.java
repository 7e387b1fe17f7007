package t3.eldanex.gui.chatGPT.prompt;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import t3.mcp.context.AttachedTab;
import t3.mcp.tabs.TabRegistry;
import t3.utils.swt.SwtUtil;

/**
 * Owns SWT-bound tab attachment state for a chat view.
 */
public class TabAttachmentController {
    /**
     * Shown at most once until resetNotification() is called.
     */
    private static final String ATTACHMENT_REMOVED_MESSAGE =
            "The previously attached tab no longer exists. Attachment has been removed.";
    private final PromptComposite chatView;
    private final Shell shell;
    private final Consumer<AttachedTab> onAttach;
    private final Consumer<UUID> onDetach;
    private final Runnable onEmpty;
    private TabQueryPopup suggestionPopup;
    private SelectionRange activeMention;
    private boolean notificationShown;
    /** The chat's attached tab as last reported through onTextChanged. */
    private AttachedTab currentTab;
    /**
     * Held so the same object is passed to add and remove: the registry removes by identity, and
     * each this::onTabClosed is a new object.
     */
    private final Consumer<UUID> tabClosedListener = this::onTabClosed;

    public TabAttachmentController(PromptComposite chatView, Shell shell,
                                   Consumer<AttachedTab> onAttach,
                                   Consumer<UUID> onDetach,
                                   Runnable onEmpty) {
        this.chatView = chatView;
        this.shell = shell;
        this.onAttach = onAttach;
        this.onDetach = onDetach;
        this.onEmpty = onEmpty;
    }

    /**
     * Must run before the popup can open; until then handleKey and onTextChanged do nothing.
     */
    public void initialize() {
        suggestionPopup = new TabQueryPopup(chatView.getEditor(), this::onTabSelected);
    }

    public void registerListener() {
        TabRegistry.getInstance().addTabRemovedListener(tabClosedListener);
    }

    public void unregisterListener() {
        TabRegistry.getInstance().removeTabRemovedListener(tabClosedListener);
    }

    public TabQueryPopup getPopup() {
        return suggestionPopup;
    }

    public void dispose() {
        if (suggestionPopup != null) {
            suggestionPopup.dispose();
        }
        unregisterListener();
    }

    /**
     * Handles key events for tab mention popup.
     *
     * @return true when event is consumed and no further processing is needed
     */
    public boolean handleKey(KeyEvent e, Runnable sendAction) {
        // Runs on every key. The notice is shown at most once per resetNotification().
        checkAttachedTabExists();
        if (suggestionPopup == null || !suggestionPopup.isOpen()) {
            return false;
        }
        return suggestionPopup.handleKey(e, sendAction);
    }

    public void onTextChanged(AttachedTab currentTab) {
        this.currentTab = currentTab;
        if (!canShowMentions()) return;

        Optional<SelectionRange> mentionOpt = MentionParser.parse(
                chatView.getEditor().getText(),
                chatView.getEditor().getCaretPosition()
        );

        // Closes the popup and forgets the mention once the caret is no longer inside a mention.
        if (mentionOpt.isEmpty()) {
            activeMention = null;
            suggestionPopup.close();
            return;
        }

        activeMention = mentionOpt.get();
        List matches = TabSearch.search(
                mentionOpt.get().getQuery(),
                TabRegistry.getInstance().getOpenTabs()
        );
        suggestionPopup.show(mentionOpt.get().getQuery(), matches);
    }

    private boolean canShowMentions() {
        return suggestionPopup != null
                && !SwtUtil.isDisposed(chatView)
                && !SwtUtil.isDisposed(chatView.getEditor());
    }

    /**
     * Null selections are ignored. Otherwise the typed mention text is removed from the editor and
     * the caret is restored before the tab is attached.
     */
    private void onTabSelected(AttachedTab tab) {
        if (tab == null) return;

        if (activeMention != null) {
            EditResult result = TextEditHelper.deleteRange(
                    chatView.getRawText(),
                    activeMention
            );
            chatView.restoreState(new EditorState(
                    result.getText(),
                    result.getCaretPosition()
            ));
            activeMention = null;
        }
        onAttach.accept(tab);
    }

    private void onTabClosed(UUID tabId) {
        onDetach.accept(tabId);
    }

    private void checkAttachedTabExists() {
        if (notificationShown) {
            return;
        }
        // Runs onEmpty only when this chat has a tab attached and no attached tab remains in the
        // registry; only then is the one notice used up.
        if (currentTab != null && TabRegistry.getInstance().getAttachedTabs().isEmpty()) {
            notificationShown = true;
            showTabRemovedMessage();
            onEmpty.run();
        }
    }

    private void showTabRemovedMessage() {
        MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
        messageBox.setText("Tab Attachment");
        messageBox.setMessage(ATTACHMENT_REMOVED_MESSAGE);
        messageBox.open();
    }

    public void resetNotification() {
        notificationShown = false;
    }
}
