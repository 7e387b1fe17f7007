package t3.utils.docsview.results;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.docsview.DocsViewPanel;
import app.utils.docsview.ViewContext;
import t3.utils.bson.DocumentConverter;
import t3.utils.docsprefs.DocsSettings;
import t3.utils.docsprefs.paging.DocsPage;
import t3.utils.docsview.tableview.DocumentList;
import t3.utils.document.DiffLeaf;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * A document view that shows a result a page at a time, with a bar under it to move between
 * pages and to choose how many documents a page holds. Subclasses say where the documents come
 * from.
 */
public abstract class ResultsDocsPanel extends DocsViewPanel {

    static final String[] ROW_LIMITS = { "10", "20", "50", "100", "200", "500", "1000" };

    protected DocsPage page;
    protected int rowLimit;
    protected final ToolBar pagingBar;
    protected final ToolItem previousItem;
    protected final ToolItem nextItem;
    protected final Label statusLabel;
    protected final Combo rowLimitCombo;

    protected ResultsDocsPanel(Composite parent, ViewContext context, DocsPage page, int rowLimit) {
        super(parent, context);
        this.page = page == null ? DocsPage.FIRST : page;
        this.rowLimit = rowLimit > 0 ? rowLimit : DocsSettings.instance().getRowLimit();

        // The status comes last and takes what width is left, so a narrow panel cuts it short
        // rather than the controls.
        Composite bar = new Composite(this, SWT.NONE);
        bar.setLayoutData(GridDataBuilder.fillDefaults().span(4, 1).grab(true, false).create());
        bar.setLayout(GridLayoutBuilder.create().columns(4).margins(0, 2).build());
        pagingBar = new ToolBar(bar, SWT.FLAT | SWT.RIGHT);
        previousItem = new ToolItem(pagingBar, SWT.PUSH);
        previousItem.setText("<");
        previousItem.setToolTipText("Previous page");
        previousItem.addListener(SWT.Selection, e -> showPage(this.page.previous()));
        nextItem = new ToolItem(pagingBar, SWT.PUSH);
        nextItem.setText(">");
        nextItem.setToolTipText("Next page");
        nextItem.addListener(SWT.Selection, e -> showPage(this.page.next()));
        new Label(bar, SWT.NONE).setText("Per page:");
        rowLimitCombo = new Combo(bar, SWT.DROP_DOWN | SWT.READ_ONLY);
        rowLimitCombo.setItems(ROW_LIMITS);
        rowLimitCombo.setText(Integer.toString(this.rowLimit));
        if (rowLimitCombo.getSelectionIndex() < 0) {
            rowLimitCombo.add(Integer.toString(this.rowLimit));
            rowLimitCombo.setText(Integer.toString(this.rowLimit));
        }
        statusLabel = new Label(bar, SWT.NONE);
        statusLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).hint(50, SWT.DEFAULT).build());
        rowLimitCombo.addListener(SWT.Selection, e -> {
            // The first document shown stays on the page shown after the change.
            int first = this.page.getOffset(this.rowLimit);
            this.rowLimit = Integer.parseInt(rowLimitCombo.getText());
            showPage(new DocsPage(first / this.rowLimit));
        });
    }

    @Override
    public DocsPage getPage() {
        return page;
    }

    @Override
    public int getRowLimit() {
        return rowLimit;
    }

    /**
     * Shows the page; a page past the end shows the last one that has documents.
     */
    public void showPage(DocsPage newPage) {
        List<Document> documents = readDocuments(newPage.getOffset(rowLimit), rowLimit);
        if (documents.isEmpty() && newPage.getNumber() > 0) {
            showPage(newPage.previous());
            return;
        }
        page = newPage;
        List<DiffLeaf> records = new ArrayList<>();
        documents.forEach(document -> records.add(DocumentConverter.toDiffLeaf(document)));
        setDocuments(new DocumentList(getSourceName(), records));
        int end = page.getOffset(rowLimit) + documents.size();
        previousItem.setEnabled(page.getNumber() > 0);
        nextItem.setEnabled(hasMore(end));
        pageShown(page.getOffset(rowLimit), documents.size());
    }

    /**
     * The documents from offset on, at most limit of them; fewer at the end of the result.
     */
    protected abstract List<Document> readDocuments(int offset, int limit);

    /**
     * Whether the result holds documents after the first end.
     */
    protected abstract boolean hasMore(int end);

    /**
     * The name the view keeps its layout under.
     */
    protected abstract String getSourceName();

    /**
     * Called after each page is shown.
     */
    protected void pageShown(int offset, int count) {
        setStatus(count == 0 ? "No documents" : "Documents " + (offset + 1) + " to " + (offset + count));
    }

    protected void setStatus(String text) {
        statusLabel.setText(text);
        statusLabel.setToolTipText(text);
        statusLabel.getParent().layout(true, true);
    }
}
