package t3.utils;

/**
 * Licensed capabilities. Which of them a run may use is decided by {@link Edition} alone.
 */
public enum Feature {
    TABLE_VIEW_SEARCH,
    SAVED_QUERIES_AND_HISTORY,
    READ_ONLY_LOCK
}
