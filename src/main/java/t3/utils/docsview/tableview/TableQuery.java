package t3.utils.docsview.tableview;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import app.utils.docsview.DocsTableViewState;
import t3.utils.bson.FieldTextWriter;
import t3.utils.document.FieldNode;

/**
 * What a table model shows of its documents: the view state (layout, steps, hidden columns) and
 * the search terms with their case and whole-word flags. Immutable: each with... call returns a
 * changed copy.
 */
public class TableQuery {

    private final DocsTableViewState state;
    private final boolean matchCase;
    private final boolean wholeWord;
    private final List<String> searchTerms;

    public TableQuery() {
        this(new DocsTableViewState(), false, false, new ArrayList<>());
    }

    private TableQuery(final DocsTableViewState state, final boolean matchCase, final boolean wholeWord, final List<String> searchTerms) {
        this.state = state;
        this.matchCase = matchCase;
        this.wholeWord = wholeWord;
        this.searchTerms = searchTerms;
    }

    public TableQuery withState(final DocsTableViewState state) {
        return new TableQuery(state, matchCase, wholeWord, searchTerms);
    }

    public TableQuery matchCase(final boolean matchCase) {
        return new TableQuery(state, matchCase, wholeWord, searchTerms);
    }

    public TableQuery matchWholeWord(final boolean wholeWord) {
        return new TableQuery(state, matchCase, wholeWord, searchTerms);
    }

    public TableQuery withSearchTerms(final List<String> searchTerms) {
        return new TableQuery(state, matchCase, wholeWord, new ArrayList<>(searchTerms));
    }

    public DocsTableViewState getState() {
        return state;
    }

    public boolean isMatchCase() {
        return matchCase;
    }

    public boolean isWholeWord() {
        return wholeWord;
    }

    public List<String> getSearchTerms() {
        return searchTerms;
    }

    /**
     * True when there are no search terms, or some leaf under the node holds one of them, as a
     * whole word when wholeWord is set.
     */
    boolean matches(final FieldNode node) {
        if (searchTerms.isEmpty()) {
            return true;
        }
        final FieldTextWriter writer = new FieldTextWriter();
        final List<FieldNode> leaves = node.getLeaves();
        for (String term : searchTerms) {
            final String quoted = Pattern.quote(term);
            final Pattern pattern = Pattern.compile(wholeWord ? "(?<![\\p{L}\\p{N}_])" + quoted + "(?![\\p{L}\\p{N}_])" : quoted,
                    matchCase ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            for (FieldNode leaf : leaves) {
                if (pattern.matcher(writer.write(leaf)).find()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "search " + searchTerms + (matchCase ? " case" : "") + (wholeWord ? " word" : "") + " " + state.toString().toLowerCase(Locale.ROOT);
    }
}
