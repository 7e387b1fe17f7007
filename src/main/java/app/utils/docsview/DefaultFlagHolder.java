package app.utils.docsview;

/**
 * Search flags with neither case sensitivity nor whole-word matching.
 */
public class DefaultFlagHolder implements FlagHolder {

    @Override
    public boolean isCaseSensitive() {
        return false;
    }

    @Override
    public boolean isWholeWord() {
        return false;
    }
}
