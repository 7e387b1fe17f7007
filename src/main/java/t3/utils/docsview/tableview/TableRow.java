package t3.utils.docsview.tableview;

import t3.utils.document.DiffLeaf;
import t3.utils.document.FieldNode;

/**
 * One table row: a document, or a value reached by stepping into a column or cell, together
 * with the document it belongs to.
 */
public class TableRow {

    private final FieldNode node;
    private final DiffLeaf record;
    private final String label;
    private final int index;

    public TableRow(final FieldNode node, final DiffLeaf record, final String label, final int index) {
        this.node = node;
        this.record = record;
        this.label = label;
        this.index = index;
    }

    public FieldNode getNode() {
        return node;
    }

    public DiffLeaf getRecord() {
        return record;
    }

    /**
     * The row header: the document's name, followed by the path stepped into.
     */
    public String getLabel() {
        return label;
    }

    /**
     * The position among the rows of its level before search terms drop any, which is what a
     * step into a cell records.
     */
    public int getIndex() {
        return index;
    }
}
