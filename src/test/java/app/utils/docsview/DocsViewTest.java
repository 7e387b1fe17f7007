/*
 * Exercises the document table view and its panel inside a real SWT shell. Each test builds a
 * fresh shell in open, fills a DocsView or DocsViewPanel with the three documents from items, and
 * drives it through the same calls or listeners a user action would trigger. The view helper
 * creates the widget and lays the shell out, so sizes can be checked. pump drains the UI work
 * queued by text changes. Column layout per context, search, undo and redo, row filters, and the
 * field tree's edit and menu are each checked through the counts and values they produce.
 */
package app.utils.docsview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import t3.utils.bson.DocumentConverter;
import t3.utils.docsview.tableview.DocumentList;
import t3.utils.docsview.tableview.TableColumn;
import t3.utils.docsview.tableview.TableRow;
import t3.utils.docsview.tableview.TableViewer;
import t3.utils.document.DiffLeaf;

class DocsViewTest {

    Display display;
    Shell shell;

    @BeforeEach
    void open() {
        // Display.getDefault makes the test thread the UI thread, which every widget call in these
        // tests needs.
        display = Display.getDefault();
        shell = new Shell(display);
        shell.setLayout(new FillLayout());
        shell.setSize(900, 600);
    }

    @AfterEach
    void close() {
        // Disposing the shell also disposes every view created on it during the test.
        shell.dispose();
    }

    /**
     * The fields overlap on purpose: only the first document has tags and only the second has
     * note, so the columns are the union of all fields. "blue" appears in different cases in a
     * name, a tag, a note and inside "Bluebird", and the search counts rely on that.
     */
    static DocumentList items() {
        List<DiffLeaf> docs = new ArrayList<>();
        docs.add(DocumentConverter.toDiffLeaf(Document.parse("{_id: 1, name: 'Blue pen', price: 2, tags: ['blue', 'ink']}")));
        docs.add(DocumentConverter.toDiffLeaf(Document.parse("{_id: 2, name: 'Red pen', price: 3, note: 'BLUE cap'}")));
        docs.add(DocumentConverter.toDiffLeaf(Document.parse("{_id: 3, name: 'Bluebird', price: 7}")));
        return new DocumentList("shop.items", docs);
    }

    DocsView view(ViewContext context, DocsViewOptions options) {
        // The shell is laid out at once, so the new view has a size before any assertion reads it.
        DocsView view = new DocsView(shell, context, options, null, false, true, false, true);
        shell.layout(true, true);
        return view;
    }

    /**
     * The column list comes untyped, so it is cast to TableColumn to read each name in order.
     */
    static List<String> names(List columns) {
        return ((List<TableColumn>) columns).stream().map(TableColumn::getName).collect(Collectors.toList());
    }

    /**
     * readAndDispatch returns false once the queue is empty, so the loop runs what modify
     * listeners and async runnables have queued and never waits for new events.
     */
    static void pump(Display display) {
        while (display.readAndDispatch()) {
            // run what is queued
        }
    }

    @Test
    void showsDocumentsAndKeepsTheLayoutPerContext() {
        DocsView first = view(ViewContext.COLLECTION, new DocsViewOptions(false, false));
        // Before setSource there are no records, so there is no first record.
        assertNull(first.getFirstRecord());
        first.setSource(items());
        shell.layout(true, true);
        TableViewer viewer = first.getTable().get();
        // Columns follow the order in which each field is first met: _id, name, price and tags
        // from the first document, then note from the second.
        assertEquals(List.of("_id", "name", "price", "tags", "note"), names(first.getColumns()));
        assertEquals(3, first.getCount());
        assertTrue(viewer.getSize().y > 0, "the table is laid out");

        // Index 2 is price, and hiding it removes it from the column list at once.
        viewer.hideColumn((TableColumn) first.getColumns().get(2));
        assertFalse(names(first.getColumns()).contains("price"));

        // A second view in the same ViewContext starts without price, so the hidden column is kept
        // for the context rather than for one widget. A view in the AGGREGATION context still
        // shows price.
        DocsView again = view(ViewContext.COLLECTION, new DocsViewOptions(false, false));
        again.setSource(items());
        assertFalse(names(again.getColumns()).contains("price"));
        DocsView elsewhere = view(ViewContext.AGGREGATION, new DocsViewOptions(false, false));
        elsewhere.setSource(items());
        assertTrue(names(elsewhere.getColumns()).contains("price"));
    }

    @Test
    void searchCountsDistinctMatchingLeavesAndMovesToTheNextMatch() {
        DocsViewOptions options = new DocsViewOptions(false, false);
        DocsView view = view(ViewContext.AGGREGATION, options);
        view.setSource(items());

        // With both flags false, four leaves match: "Blue pen", the tag "blue", "BLUE cap" and
        // "Bluebird"; the tag "ink" does not. With the second argument true the count drops to 1,
        // and the tag is the only leaf holding exactly "blue".
        assertEquals(4, view.findMatches("blue", false, false));
        assertEquals(1, view.findMatches("blue", true, false));

        view.openSearch(false, false);
        Text searchText = (Text) List.of(view.searchBar.getChildren()).stream().filter(c -> c instanceof Text).findFirst().get();
        // Typing fires the text's modify listener, and pump runs what it queued. After that the
        // first match, in the first record, is selected, and nextMatch moves focus to the "Red
        // pen" name.
        searchText.setText("pen");
        pump(display);
        assertTrue(view.searchBar.getSize().y > 0, "the search bar is laid out");
        assertTrue(view.hasMatches());
        assertSame(view.getRecords().get(0).getRecord(), view.getTable().get().getSelectedNode());
        view.nextMatch();
        assertEquals("Red pen", view.getFocusedField().getValue());
        view.hideSearch();
        assertFalse(view.isSearchOpen());

        // setSearchText filters rows: "blue" occurs in all three documents, so 3 remain. The view
        // holds the same options object, so after setWholeWord, refreshView re-applies the search
        // and "Bluebird" drops out, leaving 2. An empty text shows all 3 again.
        view.setSearchText("blue");
        assertEquals(3, view.getCount());
        options.setWholeWord(true);
        view.refreshView();
        assertEquals(2, view.getCount());
        view.setSearchText("");
        assertEquals(3, view.getCount());

        // New documents set before the first match is selected drop the matches quietly.
        view.findMatches("blue", false, true);
        view.setSource(items());
        pump(display);
        // The search opens before any documents are shown.
        DocsView empty = view(ViewContext.AGGREGATION, options);
        empty.openSearch(false, false);
        assertTrue(empty.isSearchOpen());
    }

    @Test
    void editsAreUndoneAndRedoneAndHandedOn() {
        DocsView view = view(ViewContext.AGGREGATION, new DocsViewOptions(false, false));
        view.setSource(items());
        List<ChangeEvent> events = new ArrayList<>();
        view.tableView.getConfig().setChangeListener(events::add);
        TableViewer viewer = view.getTable().get();
        TableRow first = view.getRecords().get(0);
        TableColumn name = (TableColumn) view.getColumns().get(1);

        // Column 1 is name and column 4 is note. Setting note to an object text turns it into a
        // subdocument, read back through the dotted path note.color.
        viewer.setCellValue(first, name, "Green pen");
        assertEquals("Green pen", first.getRecord().resolveValue("name"));
        viewer.setCellValue(first, (TableColumn) view.getColumns().get(4), "{ color: 'green' }");
        assertEquals("green", first.getRecord().resolveValue("note.color"));
        // The first undo removes the note field, which the first document never had, and the
        // second undo restores the name. With the redo this makes five change events: two edits,
        // two undos and one redo, the last of them on the first row's record.
        view.undo();
        assertNull(first.getRecord().getChild("note"));
        view.undo();
        assertEquals("Blue pen", first.getRecord().resolveValue("name"));
        view.redo();
        assertEquals("Green pen", first.getRecord().resolveValue("name"));
        assertEquals(5, events.size());
        assertSame(first.getRecord(), events.get(4).getRecord());

        // Set not editable, the table changes no document by any command, and its menu says so.
        viewer.selectField(first.getNode());
        viewer.copyRows();
        view.setEditable(false);
        view.undo();
        view.pasteRows();
        assertEquals("Green pen", first.getRecord().resolveValue("name"));
        // A count of 3 and still 5 events show that neither the undo nor the paste touched the
        // documents.
        assertEquals(List.of(3, 5), List.of(view.getCount(), events.size()));
        Menu menu = List.of(viewer.getChildren()).stream().filter(c -> c instanceof Table).findFirst().get().getMenu();
        // The table's menu sets its items' enabled state on SWT.Show, so that event is sent by
        // hand before items 1 and 5 are read.
        menu.notifyListeners(SWT.Show, new Event());
        assertFalse(menu.getItem(1).getEnabled() || menu.getItem(5).getEnabled());
    }

    @Test
    void rowFiltersApplyWhileActive() {
        DocsView view = view(ViewContext.AGGREGATION, new DocsViewOptions(false, false));
        view.setSource(items());
        // Prices are 2, 3 and 7, so only two rows pass price > 2. The filter has no effect until
        // setFilterActive(true), and clearFilters brings back all three rows.
        view.addFilter(row -> ((Number) row.getRecord().resolveValue("price")).intValue() > 2);
        assertEquals(3, view.getCount());
        view.setFilterActive(true);
        assertEquals(2, view.getCount());
        view.clearFilters();
        assertEquals(3, view.getCount());
    }

    @Test
    void fieldTreeCommitsTheEditWhenFocusIsLostAndBuildsItsMenuWhenShown() {
        DocsViewPanel panel = new DocsViewPanel(shell, ViewContext.AGGREGATION);
        shell.layout(true, true);
        panel.setDocuments(items());
        List<ChangeEvent> events = new ArrayList<>();
        panel.setChangeListener(events::add);
        panel.setViewMode(ViewMode.TREE);
        assertTrue(panel.isTreeViewActive());
        FieldTreePanel treePanel = panel.getTreePanel();
        Tree tree = (Tree) treePanel.getChildren()[0];
        // The Expand listener is fired by hand, as a click would fire it, before the second
        // document's children are read. Child 1 of document 1 is its name field.
        Event expand = new Event();
        expand.item = tree.getItem(1);
        tree.notifyListeners(SWT.Expand, expand);
        tree.setSelection(tree.getItem(1).getItem(1));
        // The adapters are called directly with null events in place of the tree's own selection,
        // focus and menu events.
        new FieldSelectedAdapter(treePanel).widgetSelected(null);
        assertEquals(SelectionType.FIELD, treePanel.getSelectedType());

        treePanel.editSelected();
        Text editor = (Text) List.of(tree.getChildren()).stream().filter(c -> c instanceof Text).findFirst().get();
        editor.setText("Pink pen");
        // Losing focus commits the editor's text to the second document and sends exactly one
        // change event.
        new FocusLostAdapter(treePanel).focusLost(null);
        assertEquals("Pink pen", panel.getDocuments().get(1).resolveValue("name"));
        assertEquals(1, events.size());

        // Calling menuShown builds the tree's menu for the selected field; its first item is "Edit
        // Value", and it is enabled.
        new MenuShownAdapter(treePanel).menuShown(null);
        assertEquals("Edit Value", tree.getMenu().getItem(0).getText());
        assertTrue(tree.getMenu().getItem(0).getEnabled());
    }
}
