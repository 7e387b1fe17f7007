package t3.utils.gui.theming;

/**
 * Look options of the current theme.
 */
public enum ThemeOptions {
    INSTANCE;

    /** Pop-ups draw their own thin outline instead of the system frame. */
    private final boolean smoothBorderEnabled = true;

    public boolean isSmoothBorderEnabled() {
        return smoothBorderEnabled;
    }
}
