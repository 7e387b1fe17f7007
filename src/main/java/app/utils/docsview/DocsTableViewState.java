package app.utils.docsview;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import t3.utils.docsview.tableview.TableColumn;

/**
 * The layout of a documents table: flat or tree columns, the columns the user hid, the steps taken into columns and cells, and the cell style.
 */
public class DocsTableViewState {

    /**
     * One step into nested values: into a column for every row, or, with a row index, into the
     * cell of that row only.
     */
    public static final class Step {
        private final String column;
        private final int row;

        public Step(final String column, final int row) {
            this.column = column;
            this.row = row;
        }

        public String getColumn() {
            return column;
        }

        /**
         * The row stepped into, or -1 for a step into the whole column.
         */
        public int getRow() {
            return row;
        }

        @Override
        public String toString() {
            return row < 0 ? column : column + "[" + row + "]";
        }
    }

    /** Null until a layout is chosen, either by the user or by StateDefaults. */
    private Boolean flat;
    private final Set<String> hiddenColumns = new LinkedHashSet<>();
    private final List<Step> steps = new ArrayList<>();
    private CellStyle style;

    /**
     * True while nothing about the layout has been decided. The style alone does not count.
     */
    public boolean isEmpty() {
        return flat == null && hiddenColumns.isEmpty() && steps.isEmpty();
    }

    public DocsTableViewState copy() {
        final DocsTableViewState copy = new DocsTableViewState();
        copy.flat = flat;
        copy.hiddenColumns.addAll(hiddenColumns);
        copy.steps.addAll(steps);
        copy.style = style;
        return copy;
    }

    public boolean isFlat() {
        return Boolean.TRUE.equals(flat);
    }

    public void setFlat(final boolean flat) {
        this.flat = flat;
    }

    public CellStyle getStyle() {
        return style;
    }

    public void setStyle(final CellStyle style) {
        this.style = style;
    }

    public boolean isColumnHidden(final TableColumn column) {
        return hiddenColumns.contains(column.getName());
    }

    public void setColumnHidden(final String column, final boolean hidden) {
        if (hidden) {
            hiddenColumns.add(column);
        } else {
            hiddenColumns.remove(column);
        }
    }

    public Set<String> getHiddenColumns() {
        return hiddenColumns;
    }

    public List<Step> getSteps() {
        return steps;
    }

    /**
     * Columns are named relative to the level stepped into, so hidden columns of the level left
     * behind no longer apply.
     */
    public void pushStep(final Step step) {
        steps.add(step);
        hiddenColumns.clear();
    }

    public void popStep() {
        if (!steps.isEmpty()) {
            steps.remove(steps.size() - 1);
            hiddenColumns.clear();
        }
    }

    @Override
    public String toString() {
        return (flat == null ? "default" : isFlat() ? "flat" : "tree") + " steps " + steps + " hidden " + hiddenColumns;
    }
}
