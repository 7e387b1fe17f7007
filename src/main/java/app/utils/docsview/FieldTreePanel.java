/*
 * Shows documents as a tree with Key, Value and Type columns, and creates each item's children
 * only when the item is first expanded. The user can edit a leaf value in a Text editor placed
 * over the Value column. The editor and editedItem fields are shared by editSelected, commitEdit
 * and closeEditor; a non-null editor means an edit is open. commitEdit parses the text, either
 * updates the node or replaces it, repaints the item, and then reports the change to the owning
 * DocsViewPanel, which refreshes its table.
 */
package app.utils.docsview;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.bson.DocumentConverter;
import t3.utils.bson.FieldTextWriter;
import t3.utils.bson.query.parser.QueryParser;
import t3.utils.document.DiffArray;
import t3.utils.document.DiffLeaf;
import t3.utils.document.DocumentGroup;
import t3.utils.document.FieldNode;

/**
 * The tree presentation of a result: one item per document, its fields below it with value and
 * type. Values are edited in place; the edit is committed when the editor loses focus or the
 * tree scrolls.
 */
public class FieldTreePanel extends Composite {

    /**
     * Package-visible holder of the shown documents and the menu builder; the tree items
     * themselves carry their nodes through setData.
     */
    final FieldTreeModel dataModel = new FieldTreeModel(this);
    private final DocsViewPanel owner;
    private final Tree tree;
    private final TreeEditor treeEditor;
    private final FieldTextWriter writer = new FieldTextWriter();
    /**
     * Non-null only while an edit is open; editedItem is the item under it and is not cleared when
     * the editor closes.
     */
    private Text editor;
    private TreeItem editedItem;
    private FieldNode selectedNode;
    private SelectionType selectedType = SelectionType.NONE;
    /**
     * False only while an editor is open; a commit or Escape sets it back to true.
     */
    private boolean selectionMode = true;

    FieldTreePanel(final Composite parent, final DocsViewPanel owner) {
        super(parent, SWT.NONE);
        this.owner = owner;
        setLayout(new FillLayout());
        tree = new Tree(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
        for (String title : new String[] { "Key", "Value", "Type" }) {
            final TreeColumn column = new TreeColumn(tree, SWT.LEFT);
            column.setText(title);
            // The Value column is 320 pixels wide, and Key and Type are each 180.
            column.setWidth(title.equals("Value") ? 320 : 180);
        }
        treeEditor = new TreeEditor(tree);
        treeEditor.grabHorizontal = true;
        tree.addSelectionListener(new FieldSelectedAdapter(this));
        tree.getVerticalBar().addSelectionListener(new WidgetSelectedAdapter(this));
        tree.addListener(SWT.Expand, e -> fillChildren((TreeItem) e.item));
        // DefaultSelection (double-click or Enter) edits a leaf, or toggles a document or array
        // open or closed.
        tree.addListener(SWT.DefaultSelection, e -> editSelected());
        final Menu menu = new Menu(tree);
        menu.addMenuListener(new MenuShownAdapter(this));
        tree.setMenu(menu);
    }

    DocsViewPanel getOwner() {
        return owner;
    }

    Menu getTreeMenu() {
        return tree.getMenu();
    }

    public void setDocuments(final List<DiffLeaf> documents) {
        // Any open edit is discarded, not committed, because its item is about to be removed.
        closeEditor();
        dataModel.setDocuments(documents);
        tree.removeAll();
        for (DiffLeaf record : documents) {
            // Only the top-level items are made here; their fields appear when each item is
            // expanded.
            createItem(null, record);
        }
        // The old nodes are gone, so the selection is reset instead of kept.
        selectedNode = null;
        selectedType = SelectionType.NONE;
    }

    private TreeItem createItem(final TreeItem parent, final FieldNode node) {
        final TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
        item.setData(node);
        showNode(item, node);
        if (node.childCount() > 0) {
            // A placeholder makes the item expandable; its children are made when it opens.
            new TreeItem(item, SWT.NONE);
        }
        return item;
    }

    private void showNode(final TreeItem item, final FieldNode node) {
        final String value;
        if (node instanceof DiffArray) {
            value = "[ " + node.childCount() + " elements ]";
        } else if (node instanceof DocumentGroup) {
            value = "{ " + node.childCount() + " fields }";
        } else {
            value = writer.write(node);
        }
        item.setText(new String[] { node.getName(), value, node.getType().getDescription() });
    }

    private void fillChildren(final TreeItem item) {
        // Only a single child with no data is the placeholder. An item already filled with one
        // real child also has one child, but its data is a node, so the method returns and
        // children are made only once.
        if (item.getItemCount() != 1 || item.getItem(0).getData() != null) {
            return;
        }
        item.getItem(0).dispose();
        for (FieldNode child : (List<FieldNode>) ((FieldNode) item.getData()).getChildren()) {
            createItem(item, child);
        }
    }

    // --- selection

    public FieldNode getSelectedNode() {
        return selectedNode;
    }

    public SelectionType getSelectedType() {
        return selectedType;
    }

    void setSelectedType(final SelectionType type) {
        selectedType = type;
        // With no tree selection, updateSelection forces the type back to NONE whatever type was
        // passed in.
        updateSelection(false);
    }

    /**
     * Reads the selected node from the tree; with reveal, scrolls it into view.
     */
    void updateSelection(final boolean reveal) {
        final TreeItem[] selection = tree.getSelection();
        selectedNode = selection.length == 0 ? null : (FieldNode) selection[0].getData();
        if (selectedNode == null) {
            selectedType = SelectionType.NONE;
        }
        if (reveal && selection.length > 0) {
            tree.showItem(selection[0]);
        }
    }

    /**
     * Leaving edit mode for selection mode commits the open edit, since the editor would no
     * longer sit over its item (e.g. when the tree scrolls).
     */
    void setSelectionMode(final boolean selecting) {
        // Turning selection mode off only changes the flag; turning it on while an edit is open
        // commits that edit first.
        if (selecting && editor != null) {
            commitEdit();
        }
        selectionMode = selecting;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    void attachMenu(final Menu menu) {
        if (tree.getMenu() != menu) {
            tree.setMenu(menu);
        }
    }

    // --- editing

    /**
     * Opens an editor on the selected value; documents and arrays are expanded instead.
     */
    void editSelected() {
        final TreeItem[] selection = tree.getSelection();
        if (selection.length == 0) {
            return;
        }
        final FieldNode node = (FieldNode) selection[0].getData();
        if (node instanceof DocumentGroup) {
            // The placeholder is replaced before the expanded state flips, so opening the item
            // shows real children.
            fillChildren(selection[0]);
            selection[0].setExpanded(!selection[0].getExpanded());
            return;
        }
        // Any earlier editor is discarded without committing it before the new one opens.
        closeEditor();
        setSelectionMode(false);
        editedItem = selection[0];
        editor = new Text(tree, SWT.NONE);
        // A String value is put in as it is; other values go through writer.format.
        editor.setText(node.getValue() instanceof String ? (String) node.getValue() : writer.format(node.getValue()));
        editor.selectAll();
        editor.addFocusListener(new FocusLostAdapter(this));
        editor.addListener(SWT.DefaultSelection, e -> {
            commitEdit();
            // After Enter commits, the selection is read again and scrolled into view.
            updateSelection(true);
        });
        editor.addListener(SWT.KeyDown, e -> {
            if (e.keyCode == SWT.ESC) {
                closeEditor();
                // The flag is set directly, because setSelectionMode(true) would commit the edit
                // that Escape is meant to drop.
                selectionMode = true;
            }
        });
        // Column 1 is Value, so the editor covers the value cell of the edited item.
        treeEditor.setEditor(editor, editedItem, 1);
        editor.setFocus();
    }

    /**
     * Writes the editor's text to its field, read as a shell value (plain words stay strings),
     * and hands the change on. A document or array value replaces the field.
     */
    void commitEdit() {
        // With no live editor there is nothing to commit, and a disposed reference is cleared.
        if (editor == null || editor.isDisposed()) {
            editor = null;
            return;
        }
        final String text = editor.getText();
        final TreeItem item = editedItem;
        // The text and item are captured first, because closeEditor disposes the editor they come
        // from.
        closeEditor();
        selectionMode = true;
        final FieldNode node = (FieldNode) item.getData();
        // The text is read as a shell value and then converted to a Java value, so it may come
        // back as a document, a list or a scalar.
        final Object value = DocumentConverter.toJavaValue(new QueryParser().parseCellValue(text));
        FieldNode changed = node;
        if (value instanceof org.bson.Document || value instanceof List) {
            // A document or list value becomes a new node that replaces the old one in its parent,
            // and the item's data is switched to it.
            changed = DocumentConverter.toNode(node.getName(), value);
            ((DocumentGroup) node.getParent()).replaceChild(node, changed);
            item.setData(changed);
            if (changed.childCount() > 0) {
                new TreeItem(item, SWT.NONE);
            }
        } else {
            // A scalar keeps the same node and changes its value and type in place.
            node.setValue(value);
            node.setType(DocumentConverter.typeOf(value));
        }
        showNode(item, changed);
        owner.fireChange(new ChangeEvent(ChangeEvent.Kind.CHANGED, changed.getContainer(), changed));
        // After listeners see the change, the owner refreshes its table view from the changed
        // documents.
        owner.documentsChanged();
    }

    private void closeEditor() {
        if (editor != null && !editor.isDisposed()) {
            final Text old = editor;
            // editor is cleared before dispose, so commitEdit, if called while the editor is being
            // disposed, finds no open edit and returns.
            editor = null;
            old.dispose();
        }
        // This also clears a reference to an editor that was already disposed.
        editor = null;
    }

    boolean isEditing() {
        return editor != null;
    }
}
