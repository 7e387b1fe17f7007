package app.utils.docsview;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.bson.DocumentConverter;
import t3.utils.docsprefs.paging.DocsPage;
import t3.utils.docsview.tableview.DocumentList;
import t3.utils.settings.AppSettings;
import t3.utils.docsview.tableview.TableRow;
import t3.utils.docsview.tableview.TableViewer;
import t3.utils.document.DiffLeaf;
import t3.utils.document.FieldNode;

/**
 * The documents of a result, shown as a field tree, a table or JSON text, with a row filter
 * above them. This is the document view the View menu drives for the tab that holds it.
 */
public class DocsViewPanel extends Composite implements DocumentView {

    private static final JsonWriterSettings jsonSettings = JsonWriterSettings.builder().indent(true).outputMode(JsonMode.RELAXED).build();

    private final DocsViewOptions options = new DocsViewOptions(false, false);
    private final Composite stack;
    private final StackLayout stackLayout = new StackLayout();
    private final FieldTreePanel treePanel;
    private final DocsView docsView;
    private final StyledText jsonText;
    private final Text filterText;
    private DocumentList documents = new DocumentList("", new ArrayList<>());
    private ViewMode mode = ViewMode.TABLE;
    private Function<DiffLeaf, DiffLeaf> reloader;
    private Consumer<ChangeEvent> changeListener;

    public DocsViewPanel(final Composite parent, final ViewContext context) {
        super(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(4, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);

        new Label(this, SWT.NONE).setText("Filter rows:");
        filterText = new Text(this, SWT.BORDER | SWT.SEARCH);
        filterText.setMessage("text in any field");
        filterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        final Button caseButton = new Button(this, SWT.CHECK);
        caseButton.setText("Match case");
        final Button wordButton = new Button(this, SWT.CHECK);
        wordButton.setText("Whole word");
        filterText.addModifyListener(e -> applyRowFilter());
        caseButton.addListener(SWT.Selection, e -> {
            options.setCaseSensitive(caseButton.getSelection());
            applyRowFilter();
        });
        wordButton.addListener(SWT.Selection, e -> {
            options.setWholeWord(wordButton.getSelection());
            applyRowFilter();
        });

        stack = new Composite(this, SWT.NONE);
        stack.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
        stack.setLayout(stackLayout);
        treePanel = new FieldTreePanel(stack, this);
        docsView = new DocsView(stack, context, options, null,
                AppSettings.instance().isShowFieldsByDefault(), AppSettings.instance().getDocsConfig().isShowDocs(), false, true);
        docsView.tableView.getConfig().setChangeListener(this::fireChange);
        jsonText = new StyledText(stack, SWT.READ_ONLY | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        jsonText.setFont(JFaceResources.getTextFont());
        stackLayout.topControl = docsView;
    }

    public DocsView getDocsView() {
        return docsView;
    }

    public FieldTreePanel getTreePanel() {
        return treePanel;
    }

    /**
     * Shows other documents in every presentation.
     */
    public void setDocuments(final DocumentList documents) {
        this.documents = documents;
        docsView.tableView.reset();
        docsView.setSource(documents);
        showMode();
    }

    public List<DiffLeaf> getDocuments() {
        return documents.getDocuments();
    }

    /**
     * Reads a document again by its id; without one, Refresh Document does not apply.
     */
    public void setReloader(final Function<DiffLeaf, DiffLeaf> reloader) {
        this.reloader = reloader;
    }

    /**
     * Receives every change the user makes to the documents, in the table or the tree.
     */
    public void setChangeListener(final Consumer<ChangeEvent> changeListener) {
        this.changeListener = changeListener;
    }

    void fireChange(final ChangeEvent event) {
        if (changeListener != null) {
            changeListener.accept(event);
        }
    }

    /**
     * Refreshes what the other presentations show after the tree changed a document.
     */
    void documentsChanged() {
        docsView.refreshView();
    }

    /**
     * The table keeps the rows with a field holding the filter text.
     */
    private void applyRowFilter() {
        docsView.setSearchText(filterText.getText());
    }

    // --- DocumentView

    @Override
    public void setViewMode(final ViewMode mode) {
        this.mode = mode;
        showMode();
    }

    private void showMode() {
        switch (mode) {
            case TREE:
                treePanel.setDocuments(documents.getDocuments());
                stackLayout.topControl = treePanel;
                break;
            case JSON:
                jsonText.setText(toJson(documents.getDocuments()));
                stackLayout.topControl = jsonText;
                break;
            default:
                stackLayout.topControl = docsView;
        }
        stack.layout(true, true);
    }

    static String toJson(final List<DiffLeaf> documents) {
        final StringBuilder text = new StringBuilder();
        for (DiffLeaf record : documents) {
            text.append(DocumentConverter.toDocument(record).toJson(jsonSettings)).append('\n');
        }
        return text.toString();
    }

    @Override
    public boolean isTreeViewSelected() {
        return mode == ViewMode.TREE;
    }

    @Override
    public boolean isTableViewSelected() {
        return mode == ViewMode.TABLE;
    }

    @Override
    public boolean isJsonViewSelected() {
        return mode == ViewMode.JSON;
    }

    @Override
    public boolean isTreeViewActive() {
        return stackLayout.topControl == treePanel;
    }

    @Override
    public boolean isTableViewActive() {
        return stackLayout.topControl == docsView;
    }

    @Override
    public boolean isJsonViewActive() {
        return stackLayout.topControl == jsonText;
    }

    @Override
    public DocumentPane getActivePane() {
        return new ModePane();
    }

    @Override
    public boolean isRefreshable() {
        return reloader != null;
    }

    /**
     * Reads the focused document (the selected row's or tree item's) again and shows the fresh
     * copy in its place.
     */
    @Override
    public void refreshDocument() {
        final DiffLeaf record = getFocusedRecord();
        if (record == null || reloader == null) {
            return;
        }
        final DiffLeaf fresh = reloader.apply(record);
        final List<DiffLeaf> list = documents.getDocuments();
        final int index = list.indexOf(record);
        if (fresh == null || index < 0) {
            Logger.info("Document {} is no longer there", record.getName());
            return;
        }
        list.set(index, fresh);
        docsView.refreshView();
        if (mode != ViewMode.TABLE) {
            showMode();
        }
    }

    /**
     * The document of the selected row or tree item, or null.
     */
    public DiffLeaf getFocusedRecord() {
        if (mode == ViewMode.TREE) {
            final FieldNode node = treePanel.getSelectedNode();
            return node == null ? null : node.getContainer();
        }
        if (mode == ViewMode.TABLE) {
            return docsView.getTable()
                    .flatMap(viewer -> (Optional<TableRow>) viewer.getSelected())
                    .map(TableRow::getRecord)
                    .orElse(null);
        }
        return null;
    }

    @Override
    public void stepIntoColumn() {
        tableViewer().ifPresent(TableViewer::stepIntoColumn);
    }

    @Override
    public void stepIntoCell() {
        tableViewer().ifPresent(TableViewer::stepIntoCell);
    }

    @Override
    public void stepOut() {
        tableViewer().ifPresent(TableViewer::stepOut);
    }

    /**
     * The table's viewer while the table is shown; steps apply to the table only.
     */
    private Optional<TableViewer> tableViewer() {
        return mode == ViewMode.TABLE ? docsView.getTable() : Optional.empty();
    }

    /**
     * The pane of the presentation shown when the View menu asks.
     */
    private final class ModePane implements DocumentPane {

        @Override
        public boolean canRefresh() {
            return getFocusedRecord() != null;
        }

        @Override
        public boolean canStepIntoColumn() {
            return tableViewer().map(TableViewer::canStepIntoColumn).orElse(false);
        }

        @Override
        public boolean canStepIntoCell() {
            return tableViewer().map(TableViewer::canStepIntoCell).orElse(false);
        }

        @Override
        public boolean canStepOut() {
            return tableViewer().map(TableViewer::canStepOut).orElse(false);
        }
    }

    /**
     * How many documents a page shows: 0, as this view shows all its documents at once. Views
     * that page override it.
     */
    public int getRowLimit() {
        return 0;
    }

    /**
     * The page shown: null, as this view has no pages.
     */
    public DocsPage getPage() {
        return null;
    }
}
