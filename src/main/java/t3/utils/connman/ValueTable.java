package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A one-column table of string values that the user edits in place. The last row is always empty,
 * so typing into it adds a value; a value cleared by the user is dropped.
 */
public class ValueTable {

    private final TableViewer viewer;
    private final List<ValueEntry> entries = new ArrayList<>();

    public ValueTable(Composite parent, String title, List<String> values) {
        viewer = new TableViewer(parent, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
        viewer.getTable().setHeaderVisible(true);
        viewer.setContentProvider(ArrayContentProvider.getInstance());

        TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(360);
        column.setLabelProvider(new ValueLabelProvider(this));
        column.setEditingSupport(new EditingSupport(viewer) {
            @Override
            protected CellEditor getCellEditor(Object element) {
                return new TextCellEditor(viewer.getTable());
            }

            @Override
            protected boolean canEdit(Object element) {
                return true;
            }

            @Override
            protected Object getValue(Object element) {
                return ((ValueEntry) element).value;
            }

            @Override
            protected void setValue(Object element, Object value) {
                ((ValueEntry) element).value = ((String) value).trim();
                // The edited entry stays in place; only empty rows move, one of them to the end.
                entries.removeIf(entry -> entry.value.isEmpty());
                entries.add(new ValueEntry(""));
                viewer.refresh();
            }
        });

        setValues(values);
    }

    public TableViewer getViewer() {
        return viewer;
    }

    /**
     * @return the non-empty values, in table order.
     */
    public List<String> getValues() {
        List<String> values = new ArrayList<>();
        for (ValueEntry entry : entries) {
            if (!entry.value.isEmpty()) {
                values.add(entry.value);
            }
        }
        return values;
    }

    public void setValues(List<String> values) {
        entries.clear();
        for (String value : values) {
            entries.add(new ValueEntry(value));
        }
        entries.add(new ValueEntry(""));
        viewer.setInput(entries);
    }
}
