/*
 * A free-text question that always runs in ASK mode and needs no collection.
 */
package t3.eldanex.gui.chatGPT.model;

/**
 * A question in free text, about no particular collection.
 */
public record PlainChatPrompt(String rawText) implements ChatPrompt {

    @Override
    public String getRawText() {
        return rawText;
    }

    @Override
    public ChatMode getMode() {
        return ChatMode.ASK;
    }

    @Override
    public boolean requiresCollection() {
        return false;
    }

    @Override
    public String getCollection() {
        // Callers get null, as no collection belongs to it.
        return null;
    }
}
