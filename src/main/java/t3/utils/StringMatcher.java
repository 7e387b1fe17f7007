package t3.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.util.Pair;

/**
 * Plain-text helpers for searching and naming.
 */
public final class StringMatcher {

    private StringMatcher() {
    }

    /**
     * Every occurrence of search in source, as start/end pairs with the end exclusive, the same
     * form FieldNode.findMatchRanges gives for a regex. Occurrences do not overlap; an empty
     * search finds nothing.
     */
    public static List findAll(final String source, final String search) {
        final List ranges = new ArrayList();
        if (source == null || search == null || search.isEmpty()) {
            return ranges;
        }
        int start = source.indexOf(search);
        while (start >= 0) {
            ranges.add(new Pair(start, start + search.length()));
            start = source.indexOf(search, start + search.length());
        }
        return ranges;
    }

    /**
     * The base name when it is not used yet, else the base with the first free suffix "_2",
     * "_3", and so on. The set is only read.
     */
    public static String uniqueName(final String base, final Set<String> used) {
        String result = base;
        for (int n = 2; used.contains(result); n++) {
            result = base + "_" + n;
        }
        return result;
    }

    /**
     * Cuts text longer than maxLength so that, with "..." appended, it is maxLength long.
     */
    public static String truncate(final String text, final int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, Math.max(0, maxLength - 3)) + "...";
    }
}
