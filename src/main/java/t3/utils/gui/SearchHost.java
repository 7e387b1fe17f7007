package t3.utils.gui;

import org.eclipse.swt.widgets.Menu;

/**
 * A view that a SearchBar searches: it finds and marks matches, selects one of them, and tells
 * the bar about its own state.
 */
public interface SearchHost {

    void openSearch(boolean replace, boolean findPrevious);

    /**
     * Marks the matches of text and returns how many there are.
     */
    int findMatches(String text, boolean caseSensitive, boolean selectFirst);

    void updateSearchBar();

    /**
     * Selects the match at index; false when nothing could be selected.
     */
    boolean selectMatch(int index);

    void showSearch();

    boolean isSearchHidden();

    void hideSearch();

    void nextMatch();

    boolean hasMatches();

    boolean isSearchOpen();

    /**
     * Marks or unmarks the current matches.
     */
    void updateMatches(boolean marked);

    boolean isClosed();

    /**
     * Text to start a search with, e.g. the value of the focused field.
     */
    String getSearchText();

    void attachMenu(Menu menu);

    void setSearchModeEnabled(boolean searching);

    void focusSearch();
}
