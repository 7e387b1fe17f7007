package t3.eldanex.gui.chatGPT.history;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dev.langchain4j.memory.ChatMemory;
import dev.langchain4j.memory.chat.MessageWindowChatMemory;
import t3.eldanex.gui.chatGPT.service.SystemMessageFilteringMemory;

/**
 * The conversation memories of the AI Helpers, one per session key, kept while the program runs.
 * A memory holds the last MAX_MESSAGES messages and at most one system message.
 */
public final class ChatHistory {

    static final int MAX_MESSAGES = 40;
    private static final Map<String, ChatMemory> MEMORIES = new ConcurrentHashMap<>();

    private ChatHistory() {
    }

    public static ChatMemory get(String sessionKey) {
        return MEMORIES.computeIfAbsent(sessionKey,
                key -> new SystemMessageFilteringMemory(MessageWindowChatMemory.builder().id(key).maxMessages(MAX_MESSAGES).build()));
    }

    public static void discard(String sessionKey) {
        ChatMemory memory = MEMORIES.remove(sessionKey);
        if (memory != null) memory.clear();
    }
}
