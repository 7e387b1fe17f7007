package t3.eldanex.gui.chatGPT.prompt;

/**
 * Where something was registered from; {@link #toString()} gives its display label.
 */
public enum TabOrigin {
    INTELLISHELL("IntelliShell"),
    AGGREGATION("Aggregation"),
    COLLECTION("Collection");

    private final String registeredFrom;

    TabOrigin(String registeredFrom) {
        this.registeredFrom = registeredFrom;
    }

    /**
     * Gives the display label, so INTELLISHELL prints as "IntelliShell", not as the constant name.
     */
    @Override
    public String toString() {
        return registeredFrom;
    }
}
