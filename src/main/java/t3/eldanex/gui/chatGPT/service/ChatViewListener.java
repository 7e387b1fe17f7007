package t3.eldanex.gui.chatGPT.service;

import com.google.common.base.Strings;

import java.util.List;
import java.util.function.BiConsumer;

import t3.eldanex.gui.chatGPT.model.ChatPrompt;
import t3.eldanex.gui.chatGPT.model.ChatReference;
import t3.eldanex.gui.chatGPT.model.Conversation;
import t3.eldanex.gui.chatGPT.model.PlainChatPrompt;
import t3.utils.connman.ConnectionHandle;

/**
 * Callbacks from the chat service to a chat view. Only onReset, isReady and getTitle must be
 * implemented; every other method defaults to a no-op or to the rule in canSend.
 */
public interface ChatViewListener {
    void onReset();

    default void setBusy(boolean busy) {
        // no-op
    }

    default void setEventHandler(BiConsumer handler) {
        // no-op
    }

    default void onConversationsChanged(List<Conversation> conversations) {
        // no-op
    }

    /**
     * Queries whether the view is ready.
     *
     * @return true if the view is ready, otherwise false.
     */
    boolean isReady();

    /**
     * Gets the title of the given reference.
     */
    String getTitle(ChatReference item);

    /**
     * Plain prompts only need text; other prompts that require a collection need both a collection and text.
     */
    default boolean canSend(ChatPrompt source) {
        boolean isAskMode = source.getMode().isAskMode();
        boolean hasRawText = !Strings.isNullOrEmpty(source.getRawText());
        if (source instanceof PlainChatPrompt) {
            return isAskMode && hasRawText;
        }
        // Prompts that do not require a collection need only ask mode, not text. For example, an
        // empty prompt in ask mode with requiresCollection() false can be sent.
        boolean hasCollectionSelected = true;
        if (source.requiresCollection()) {
            hasCollectionSelected = !Strings.isNullOrEmpty(source.getCollection()) && hasRawText;
        }
        return isAskMode && hasCollectionSelected;
    }

    /**
     * Called when the connected DB changes.
     */
    default void onConnectionChanged(ConnectionHandle handle, String title) {
        // no-op
    }

    default void onShow() {
        // no-op
    }

    default void onHide() {
        // no-op
    }
}
