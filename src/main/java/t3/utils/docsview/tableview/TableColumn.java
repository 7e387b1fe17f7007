package t3.utils.docsview.tableview;

import java.util.List;
import java.util.Optional;

import t3.utils.document.DiffArray;
import t3.utils.document.FieldNode;

/**
 * A table column: the path of a field below each row's node. The empty path is the row's own
 * value, used for rows that are not documents (e.g. the elements of an array of numbers).
 */
public class TableColumn {

    public static final String VALUE_COLUMN = "(value)";

    private final List<String> path;
    private boolean hidden;

    public TableColumn(final List<String> path) {
        this.path = List.copyOf(path);
    }

    public List<String> getPath() {
        return path;
    }

    /**
     * The dotted path, which names the column in headers and saved states.
     */
    public String getName() {
        return path.isEmpty() ? VALUE_COLUMN : String.join(".", path);
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    public Optional<FieldNode> findNode(final TableRow row) {
        return Optional.ofNullable(resolve(row.getNode(), path));
    }

    /**
     * Follows names through documents and indexes through arrays; null when a step is missing.
     */
    static FieldNode resolve(final FieldNode start, final List<String> names) {
        FieldNode cursor = start;
        for (String name : names) {
            if (cursor == null) {
                return null;
            }
            cursor = cursor instanceof DiffArray ? ((DiffArray) cursor).getElement(name) : cursor.getChild(name);
        }
        return cursor;
    }

    @Override
    public String toString() {
        return getName();
    }
}
