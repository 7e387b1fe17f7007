package t3.utils.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import t3.utils.search.match.SearchMatch;

/**
 * Finds values by their search terms, ignoring case. A term equal to a query ranks best, one
 * starting with it next, one containing it last; each value is found once, with its best rank.
 */
public class SearchIndex<T> {

    private final Map<T, List<String>> terms = new LinkedHashMap<>();

    public void addEntries(Collection<? extends Map.Entry<T, ? extends Collection<String>>> entries) {
        for (Map.Entry<T, ? extends Collection<String>> entry : entries) {
            List<String> lower = terms.computeIfAbsent(entry.getKey(), k -> new ArrayList<>());
            entry.getValue().forEach(t -> lower.add(t.toLowerCase(Locale.ROOT)));
        }
    }

    public Collection<SearchMatch<T>> search(List<String> queries) {
        List<SearchMatch<T>> matches = new ArrayList<>();
        for (Map.Entry<T, List<String>> entry : terms.entrySet()) {
            int best = Integer.MAX_VALUE;
            for (String query : queries) {
                String q = query.toLowerCase(Locale.ROOT);
                for (String term : entry.getValue()) {
                    if (term.equals(q)) best = Math.min(best, 0);
                    else if (term.startsWith(q)) best = Math.min(best, 1);
                    else if (term.contains(q)) best = Math.min(best, 2);
                }
            }
            if (best != Integer.MAX_VALUE) matches.add(new SearchMatch<>(entry.getKey(), best));
        }
        return matches;
    }
}
