/*
 * Reports match flags; isNotCaseSensitive defaults to the negation of isCaseSensitive.
 */
package app.utils.docsview;

public interface FlagHolder {

    FlagHolder DEFAULT = new DefaultFlagHolder();

    boolean isCaseSensitive();

    boolean isWholeWord();

    default boolean isNotCaseSensitive() {
        return !isCaseSensitive();
    }
}
