/*
 * Wraps another ChatMemory, passing id, writes and clear straight to it. When the static filter
 * flag is on, messages() cuts the history down to the newest system message plus the final
 * message. The flag is shared by every instance, so enabling it affects all wrapped memories at
 * once.
 */
package t3.eldanex.gui.chatGPT.service;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.ChatMessageType;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.memory.ChatMemory;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageFilteringMemory implements ChatMemory {

    private final ChatMemory delegate;
    private static boolean filterEnabled = false;
    public SystemMessageFilteringMemory(ChatMemory delegate) {
        this.delegate = delegate;
    }

    public static void enableFilter() {
        filterEnabled = true;
    }

    public static void disableFilter() {
        filterEnabled = false;
    }

    @Override
    public Object id() {
        return delegate.id();
    }

    @Override
    public void add(ChatMessage message) {
        delegate.add(message);
    }

    @Override
    public void add(ChatMessage... messages) {
        ChatMemory.super.add(messages);
    }

    @Override
    public void add(Iterable<ChatMessage> messages) {
        ChatMemory.super.add(messages);
    }

    @Override
    public List<ChatMessage> messages() {
        List<ChatMessage> allMessages = delegate.messages();
        // With the filter off or no messages, the delegate's list is returned as is.
        if (!filterEnabled || allMessages.isEmpty()) {
            return allMessages;
        }

        // keep only the latest system message and the last non-system message
        List<ChatMessage> filteredMessages = new ArrayList<>();
        ChatMessage lastSystemMessage = null;
        // Scans from the end for the newest system message; for [S1, U1, A1, S2, U2] this finds S2
        // and the result is [S2, U2].
        for (int i = allMessages.size() - 1; i >= 0; i--) {
            ChatMessage candidate = allMessages.get(i);
            if (candidate instanceof SystemMessage) {
                lastSystemMessage = candidate;
                break;
            }
        }
        if (lastSystemMessage != null) {
            filteredMessages.add(lastSystemMessage);
        }

        ChatMessage lastMessage = allMessages.get(allMessages.size() - 1);
        // When the final message is itself the system message, it is not added twice, so [S1, U1,
        // S2] yields just [S2].
        if (lastMessage.type() != ChatMessageType.SYSTEM) {
            filteredMessages.add(lastMessage);
        }

        return filteredMessages;
    }

    @Override
    public void clear() {
        delegate.clear();
    }
}
