package t3.utils.settings.ai;

/**
 * The kinds of AI provider the AI Helper can talk to. Each speaks the OpenAI chat completions
 * API at the base URL of the settings.
 */
public enum AiProvider {
    OPENAI("OpenAI");

    private final String providerName;

    AiProvider(String providerName) {
        this.providerName = providerName;
    }

    public String getProviderName() {
        return providerName;
    }
}
