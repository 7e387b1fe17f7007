package t3.eldanex.gui.chatGPT.model;

/**
 * A prompt a chat view is about to send.
 */
public interface ChatPrompt {

    ChatMode getMode();

    String getRawText();

    boolean requiresCollection();

    String getCollection();
}
