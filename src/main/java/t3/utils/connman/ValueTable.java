package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import com.mongodb.ConnectionString;

import app.eldanex.gui.AppContext;
import t3.eldanex.gui.prefs.ConnectionSettings;
import t3.model.tree.nodes.ConnectionNode;
import t3.utils.connman.model.ConnectionDefinition;

/**
 * A dialog with a one-column table of string values that the user edits in place. The last row is
 * always empty, so typing into it adds a value; a value cleared by the user is dropped.
 */
public class ValueTable extends Dialog {

    private final String title;
    private final String columnTitle;
    private final List<ValueEntry> entries = new ArrayList<>();
    private TableViewer viewer;

    public ValueTable(Shell parent, String title, String columnTitle, List<String> values) {
        super(parent);
        this.title = title;
        this.columnTitle = columnTitle;
        for (String value : values) {
            entries.add(new ValueEntry(value));
        }
        entries.add(new ValueEntry(""));
    }

    /**
     * The "Edit Options..." item of a MongoDB connection's context menu in the connection tree:
     * edits the connection's extra options and saves them to the connections file; they are used
     * when the connection is next opened.
     */
    public static void editOptions(ConnectionNode node) {
        Shell shell = AppContext.getShell();
        ConnectionSettings settings = node.getConnection().getConnectionSettings();
        ValueTable table = new ValueTable(shell, "Connection Options: " + node.getName(),
                "Connection string option (name=value)", settings.getOptions());
        if (table.open() != Window.OK) {
            return;
        }
        List<String> saved = settings.getOptions();
        settings.setOptions(table.getValues());
        try {
            // The driver refuses a malformed option when connecting; it is refused here instead.
            new ConnectionString(new ConnectionHandle((ConnectionDefinition) node.getConnection()).connectionString());
        } catch (IllegalArgumentException e) {
            settings.setOptions(saved);
            MessageDialog.openError(shell, "Connection Options", "The options were not saved: " + e.getMessage().replace("&", "&&"));
            return;
        }
        ConnectionManager.getInstance().save();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        viewer = new TableViewer(area, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
        viewer.getTable().setLayoutData(new GridData(360, 160));
        viewer.getTable().setHeaderVisible(true);
        viewer.setContentProvider(ArrayContentProvider.getInstance());

        TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setText(columnTitle);
        column.getColumn().setWidth(350);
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
        viewer.setInput(entries);
        return area;
    }

    TableViewer getViewer() {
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
}
