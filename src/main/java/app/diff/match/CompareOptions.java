package app.diff.match;

/**
 * Differences between two field values that a comparison forgives.
 */
public class CompareOptions {

    private final boolean ignoreNumberTypes;
    private final boolean ignoreCase;

    /**
     * @param ignoreNumberTypes numbers of different types are equal when their values are, e.g.
     *            5 and 5.0
     * @param ignoreCase strings differing only in case are equal
     */
    public CompareOptions(final boolean ignoreNumberTypes, final boolean ignoreCase) {
        this.ignoreNumberTypes = ignoreNumberTypes;
        this.ignoreCase = ignoreCase;
    }

    public boolean isIgnoreNumberTypes() {
        return this.ignoreNumberTypes;
    }

    public boolean isIgnoreCase() {
        return this.ignoreCase;
    }
}
