package t3.eldanex.gui.chatGPT;

/**
 * A prompt text the program pushes to the AI Helper, e.g. a question about the current tab.
 */
public class PromptEvent {

    private final String prompt;

    public PromptEvent(String prompt) {
        this.prompt = prompt;
    }

    public String getPrompt() {
        return prompt;
    }
}
