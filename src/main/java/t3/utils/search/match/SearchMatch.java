package t3.utils.search.match;

/**
 * A value found by a search and how well it matched: 0 exact, 1 prefix, 2 substring. Better
 * matches sort first.
 */
public class SearchMatch<T> implements Comparable<SearchMatch<T>> {

    public final T value;
    public final int rank;

    public SearchMatch(T value, int rank) {
        this.value = value;
        this.rank = rank;
    }

    @Override
    public int compareTo(SearchMatch<T> other) {
        return Integer.compare(rank, other.rank);
    }
}
