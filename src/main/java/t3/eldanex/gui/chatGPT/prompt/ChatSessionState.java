/*
 * Saves and restores one chat's state through a key-value map object. captureState writes the
 * question, session id, attached tab, prompt data schemas, follow-tab flag and conversations under
 * fixed keys. restoreState reads the same keys back in a set order. The conversations are restored
 * last, on the UI executor, after the tab is reattached. All work goes through the collaborators
 * held in the config object, so both directions touch the same prompt, tab attachment, store and
 * listener.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.chatGPT.model.Conversation;
import t3.mcp.context.AttachedTab;

/**
 * Manages persistence and restoration of per-session chat state, including
 * the input question, attached tab, prompt data, session ID, follow-tab
 * setting, and conversation history.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
class ChatSessionState {
    private final ChatSessionStateConfig state;

    /**
     * Restores all persisted chat state from the given session storage.
     */
    void restoreState(GlobalAiHelpCompositeFactory session) {
        restoreQuestion(session);
        restoreAttachedTab(session);
        restorePromptData(session);
        restoreFollowTab(session);
        // The hook is optional and is skipped when null; it runs after the input, tab, prompt data
        // and follow state are applied but before the session id and conversations.
        if (state.getPostRestoreHook() != null) state.getPostRestoreHook().run();
        restoreSession(session);
        restoreConversationsLater(session);
    }

    /**
     * Captures current chat state into a serializable map.
     */
    GlobalAiHelpCompositeFactory captureState() {
        GlobalAiHelpCompositeFactory map = new GlobalAiHelpCompositeFactory();

        map.put("question", state.getPrompt().getRawText());
        map.put("sessionId", state.getSessionIdSupplier().get());

        AttachedTab attachedTab = state.getTabAttachment().getAttachedTab();
        if (attachedTab != null) {
            map.put("attachedTab", TabSerializer.toMap(attachedTab));
        } else {
            // An empty map rather than null is stored, which restoreAttachedTab's isEmpty check
            // then skips.
            map.put("attachedTab", Collections.emptyMap());
        }

        map.put("promptDataInfo", state.getPromptDataInfo().exportSchemas());
        // With no follow control, true is recorded.
        map.put("followTabEnabled", state.getFollowTabControl() != null ? state.getFollowTabControl().isFollowing() : true);

        // Each conversation becomes a map via toMap; restoreConversations rebuilds them with
        // fromMap.
        List<Map<String, Object>> conversations = state.getConversationStore().getConversations().stream()
                .map(Conversation::toMap)
                .collect(Collectors.toList());
        map.put("conversations", conversations);

        return map;
    }

    private void restoreQuestion(GlobalAiHelpCompositeFactory session) {
        // A missing or blank question does not set text; the prompt's clearInputIfFocused is
        // called instead.
        String question = (String) session.get("question");
        if (StringUtils.isNotBlank(question)) {
            state.getPrompt().setText(question);
        } else {
            state.getPrompt().clearInputIfFocused();
        }
    }

    private void restoreAttachedTab(GlobalAiHelpCompositeFactory session) {
        Map<String, Object> tabData = (Map<String, Object>) session.get("attachedTab");
        // isEmpty covers both an absent key and the empty map written when no tab was attached.
        if (ObjectUtils.isEmpty(tabData)) return;
        // A tab that cannot be rebuilt is logged and skipped, so the remaining restore steps still
        // run.
        try {
            AttachedTab attachedTab = TabSerializer.fromMap(tabData);
            state.getTabAttachment().setAttachedTab(attachedTab);
        } catch (Exception e) {
            Logger.error(e, "Failed to restore attached tab");
        }
    }

    private void restorePromptData(GlobalAiHelpCompositeFactory session) {
        Map<String, Object> promptData = (Map<String, Object>) session.get("promptDataInfo");
        // The value is passed as read, including null when the key is absent.
        state.getPromptDataInfo().loadSchemas(promptData);
    }

    private void restoreFollowTab(GlobalAiHelpCompositeFactory session) {
        if (state.getFollowTabControl() == null) return;
        state.getFollowTabControl().applyFollowState(session.get("followTabEnabled"));
    }

    private void restoreSession(GlobalAiHelpCompositeFactory session) {
        String sessionId = (String) session.get("sessionId");
        // A missing or blank id keeps the current session and skips the restored action.
        if (StringUtils.isBlank(sessionId)) return;
        state.getSessionIdConsumer().accept(sessionId);
        state.getSessionRestoredAction().run();
    }

    private void restoreConversationsLater(GlobalAiHelpCompositeFactory session) {
        // Deferred to the UI executor: the tab attach retry runs first, then conversations are
        // loaded.
        state.getUiExecutor().accept(() -> {
            state.getTabAttachment().attachWithRetry();
            restoreConversations(session);
        });
    }

    private void restoreConversations(GlobalAiHelpCompositeFactory session) {
        List<Map<String, Object>> conversations = (List<Map<String, Object>>) session.get("conversations");
        // An absent key keeps the current conversations; an empty list replaces them with none.
        if (conversations == null) return;

        List<Conversation> list = conversations.stream()
                .map(Conversation::fromMap)
                .toList();

        state.getConversationStore().setConversations(list);
        // The listener gets the same list that was just stored.
        state.getChatViewListener().onConversationsChanged(list);
    }
}
