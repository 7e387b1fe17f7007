/*
 * Holds two mutable search flags, case sensitivity and whole-word matching, and exposes them
 * through the FlagHolder getters; because the setters change the object in place, every holder of
 * this same instance reads the new values on its next call.
 */
package app.utils.docsview;

/**
 * The search flags a documents view applies to its search terms.
 */
public class DocsViewOptions implements FlagHolder {

    private boolean caseSensitive;
    private boolean wholeWord;

    public DocsViewOptions(final boolean caseSensitive, final boolean wholeWord) {
        this.caseSensitive = caseSensitive;
        this.wholeWord = wholeWord;
    }

    @Override
    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public boolean isWholeWord() {
        return wholeWord;
    }

    public void setCaseSensitive(final boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public void setWholeWord(final boolean wholeWord) {
        this.wholeWord = wholeWord;
    }
}
