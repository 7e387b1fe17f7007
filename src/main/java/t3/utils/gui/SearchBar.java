package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

/**
 * A find bar above a searchable view: search text, a case toggle, the match count, previous and
 * next, and close. It starts hidden and excluded from its parent's layout, which must be a
 * GridLayout.
 */
public class SearchBar extends Composite {

    private final SearchHost host;
    private final Text searchText;
    private final Button caseButton;
    private final Label countLabel;
    private int matchCount = 0;
    private int matchIndex = -1;

    public SearchBar(final Composite parent, final int style, final SearchHost host) {
        super(parent, style);
        this.host = host;
        final GridLayout layout = new GridLayout(5, false);
        setLayout(layout);
        setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        new Label(this, SWT.NONE).setText("Find:");
        searchText = new Text(this, SWT.BORDER | SWT.SEARCH);
        searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        caseButton = new Button(this, SWT.CHECK);
        caseButton.setText("Match case");
        countLabel = new Label(this, SWT.NONE);
        countLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        final Button nextButton = new Button(this, SWT.PUSH);
        nextButton.setText("Next");

        searchText.addModifyListener(e -> search(true));
        caseButton.addListener(SWT.Selection, e -> search(true));
        nextButton.addListener(SWT.Selection, e -> nextMatch());
        // Enter moves to the next match, Escape closes the bar.
        searchText.addListener(SWT.DefaultSelection, e -> nextMatch());
        searchText.addListener(SWT.KeyDown, e -> {
            if (e.keyCode == SWT.ESC) {
                hideSearch();
            }
        });
        setShown(false);
    }

    public void setMargins(final int left, final int top, final int right, final int bottom) {
        final GridLayout layout = (GridLayout) getLayout();
        layout.marginLeft = left;
        layout.marginTop = top;
        layout.marginRight = right;
        layout.marginBottom = bottom;
    }

    public boolean isSearchOpen() {
        return !isDisposed() && getVisible();
    }

    /**
     * Shows the bar. With search set, the current text is searched again (e.g. after the view got
     * new contents); focus and selectAll put the caret in the text and select it.
     */
    public void reveal(final boolean search, final boolean focus, final boolean selectAll) {
        setShown(true);
        if (search) {
            search(false);
        }
        if (focus) {
            searchText.setFocus();
        }
        if (selectAll) {
            searchText.selectAll();
        }
    }

    public boolean isCaseSensitive() {
        return caseButton.getSelection();
    }

    public String getSearchText() {
        return searchText.getText();
    }

    /**
     * Opens the bar with the host's suggested text (e.g. the focused value) when it has one, and
     * searches it. The table bar has no replace field, so replace opens the same bar. With
     * findPrevious the last match is selected instead of the first.
     */
    public void open(final boolean replace, final boolean findPrevious) {
        final String suggested = host.getSearchText();
        host.setSearchModeEnabled(true);
        setShown(true);
        if (suggested != null && !suggested.isEmpty() && !suggested.equals(searchText.getText())) {
            searchText.setText(suggested);
        } else {
            search(true);
        }
        if (findPrevious && matchCount > 0) {
            select(matchCount - 1);
        }
        searchText.setFocus();
        searchText.selectAll();
    }

    public void relayout() {
        getParent().layout(true, true);
    }

    public boolean hasMatches() {
        return matchCount > 0;
    }

    public void refreshMatchCount() {
        if (countLabel.isDisposed()) {
            return;
        }
        if (searchText.getText().isEmpty()) {
            countLabel.setText("");
        } else if (matchCount == 0) {
            countLabel.setText("No matches");
        } else {
            countLabel.setText((matchIndex + 1) + " of " + matchCount);
        }
        layout(true);
    }

    public void hideSearch() {
        if (!isSearchOpen()) {
            return;
        }
        setShown(false);
        host.updateMatches(false);
        host.setSearchModeEnabled(false);
        relayout();
        host.focusSearch();
    }

    public void nextMatch() {
        if (matchCount > 0) {
            select((matchIndex + 1) % matchCount);
        }
    }

    /**
     * Adds Find and Find Next to a context menu of the searched view.
     */
    public void attachMenu(final Menu menu) {
        final MenuItem findItem = new MenuItem(menu, SWT.PUSH);
        findItem.setText("Find...\tCtrl+F");
        findItem.addListener(SWT.Selection, e -> host.openSearch(false, false));
        final MenuItem nextItem = new MenuItem(menu, SWT.PUSH);
        nextItem.setText("Find Next");
        nextItem.addListener(SWT.Selection, e -> nextMatch());
        menu.addListener(SWT.Show, e -> {
            if (!nextItem.isDisposed()) {
                nextItem.setEnabled(hasMatches());
            }
        });
    }

    private void select(final int index) {
        if (host.selectMatch(index)) {
            matchIndex = index;
        }
        refreshMatchCount();
    }

    private void search(final boolean selectFirst) {
        if (host.isClosed()) {
            return;
        }
        final String text = searchText.getText();
        if (text.isEmpty()) {
            host.updateMatches(false);
            matchCount = 0;
        } else {
            matchCount = host.findMatches(text, isCaseSensitive(), selectFirst);
        }
        matchIndex = matchCount > 0 ? 0 : -1;
        refreshMatchCount();
    }

    private void setShown(final boolean shown) {
        setVisible(shown);
        final GridData data = (GridData) getLayoutData();
        data.exclude = !shown;
    }
}
