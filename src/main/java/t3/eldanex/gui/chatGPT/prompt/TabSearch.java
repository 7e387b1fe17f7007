/*
 * Ranks attached tabs for a picker query. A blank query returns every tab sorted by name ignoring
 * case, then by id text; otherwise each tab is indexed under its name, type, connection, database
 * and collection plus their alphanumeric pieces. Hits are ordered by SearchMatch's natural order,
 * with the same name and id order breaking ties.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import t3.mcp.context.AttachedTab;
import t3.utils.search.SearchIndex;

final class TabSearch {
  private TabSearch() {}

  static List<AttachedTab> search(String query, List<AttachedTab> tabs) {
    var comparator = Comparator
      .comparing(
        (AttachedTab tab) ->
          org.apache.commons.lang3.StringUtils.defaultString(tab.tabName()),
        String.CASE_INSENSITIVE_ORDER
      )
      .thenComparing(tab ->
        org.apache.commons.lang3.StringUtils.defaultString(
          tab.tabId() != null ? tab.tabId().toString() : null
        )
      );

    if (org.apache.commons.lang3.StringUtils.isBlank(query)) {
      return tabs
        .stream()
        .sorted(comparator)
        .toList();
    }

    var index = new SearchIndex<AttachedTab>();
    // Tabs that are equal under equals share one map key, and the first one's terms are kept.
    var searchItems = tabs
      .stream()
      .collect(
        java.util.stream.Collectors.toMap(
          tab -> tab,
          TabSearch::searchTerms,
          (existing, replacement) -> existing
        )
      );
    index.addEntries(searchItems.entrySet());

    var matches = index.search(List.of(query));
    return matches
      .stream()
      .sorted(
        Comparator
          .<t3.utils.search.match.SearchMatch<AttachedTab>>naturalOrder()
          .thenComparing(match -> match.value, comparator)
      )
      .map(match -> match.value)
      .toList();
  }

  private static Set<String> searchTerms(AttachedTab tab) {
    var terms = new HashSet<String>();
    addTerms(terms, tab.tabName());
    addTerms(terms, tab.tabType() != null ? tab.tabType().name() : null);
    addTerms(terms, tab.connectionName());
    addTerms(terms, tab.databaseName());
    addTerms(terms, tab.collectionName());
    return terms;
  }

  private static void addTerms(Set<String> terms, String value) {
    if (org.apache.commons.lang3.StringUtils.isBlank(value)) {
      return;
    }
    terms.add(value);
    // Example: "sales-db.orders" adds the whole string plus "sales", "db" and "orders"; the blank
    // check drops the empty piece that a leading separator produces.
    for (String part : value.split("[^\\p{Alnum}]+")) {
      if (org.apache.commons.lang3.StringUtils.isNotBlank(part)) {
        terms.add(part);
      }
    }
  }
}
