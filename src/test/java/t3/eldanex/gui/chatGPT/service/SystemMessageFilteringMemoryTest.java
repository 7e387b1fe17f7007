/*
 * Checks SystemMessageFilteringMemory, a wrapper around a langchain4j chat memory whose filter is
 * switched by static methods. The switch affects every instance, so the AfterEach turns it off for
 * other tests. With the filter off, messages() returns all stored messages; with it on, it returns
 * only the latest system message and the last message.
 */
package t3.eldanex.gui.chatGPT.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.memory.chat.MessageWindowChatMemory;

class SystemMessageFilteringMemoryTest {

    @AfterEach
    void off() {
        SystemMessageFilteringMemory.disableFilter();
    }

    @Test
    void theFilterSendsOnlyTheLatestSystemMessageAndTheLastMessageAndKeepsTheRest() {
        SystemMessageFilteringMemory memory = new SystemMessageFilteringMemory(MessageWindowChatMemory.withMaxMessages(10));
        SystemMessage context = SystemMessage.from("context");
        memory.add(context, UserMessage.from("q1"), AiMessage.from("a1"));
        UserMessage q2 = UserMessage.from("q2");
        memory.add(List.of(q2));
        // Both add forms, varargs and list, store messages: four in all.
        assertEquals(4, memory.messages().size());

        SystemMessageFilteringMemory.enableFilter();
        // Filtered, only the system message and q2, the last one, remain.
        assertEquals(List.<ChatMessage>of(context, q2), memory.messages());
        SystemMessageFilteringMemory.disableFilter();
        // Turning the filter off shows the four again, so filtering never removed them.
        assertEquals(4, memory.messages().size());

        SystemMessageFilteringMemory.enableFilter();
        SystemMessageFilteringMemory plain = new SystemMessageFilteringMemory(MessageWindowChatMemory.withMaxMessages(10));
        plain.add(UserMessage.from("x"), AiMessage.from("y"));
        // Without any system message, only the last message is returned.
        assertEquals(List.<ChatMessage>of(AiMessage.from("y")), plain.messages());
    }
}
