package t3.eldanex.gui.chatGPT.model;

/**
 * What a prompt asks of the provider. ASK: a question answered in the conversation.
 */
public enum ChatMode {
    ASK;

    public boolean isAskMode() {
        return this == ASK;
    }
}
