/*
 * Covers the table that edits a list of option strings and how saved options reach the MongoDB
 * connection string. One test builds the table on a throwaway shell. The other writes options
 * through ConnectionManager.save and reads them back from a fresh load of the same folder.
 */
package t3.utils.connman;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.utils.connman.model.ConnectionDefinition;

class ValueTableTest {

    @Test
    void valueColumnPromptsForTheEmptyRow() {
        // The shell created here is the dialog's parent; disposing it in finally also disposes the
        // dialog's shell beneath it.
        ValueTable values = new ValueTable(new Shell(Display.getDefault()), "Options", "Option", List.of("retryWrites=false"));
        values.create();
        try {
            Table table = values.getViewer().getTable();

            // The table shows each value plus one trailing prompt row, so one value gives two
            // rows, and the prompt row is not part of getValues.
            assertEquals(2, table.getItemCount());
            assertEquals("retryWrites=false", table.getItem(0).getText());
            assertEquals("(enter a value)", table.getItem(1).getText());
            assertEquals(List.of("retryWrites=false"), values.getValues());
        } finally {
            values.getShell().getParent().dispose();
        }
    }

    @Test
    void savedOptionsAreReadBackAndJoinTheConnectionString(@TempDir Path folder) throws Exception {
        // The first default definition has no options, so the connection string is only the
        // scheme, host and port.
        ConnectionDefinition definition = ConnectionManager.load(folder).getDefinitions().get(0);
        assertEquals("mongodb://localhost:27017", new ConnectionHandle(definition).connectionString());

        // A second load gives a separate manager, so the edit and save do not act on the
        // definition read above.
        ConnectionManager manager = ConnectionManager.load(folder);
        manager.getDefinitions().get(0).getConnectionSettings().setOptions(List.of("retryWrites=false", "appName=eldanex"));
        manager.save();

        definition = ConnectionManager.load(folder).getDefinitions().get(0);
        // Saved options are appended after "/?" and joined with "&", in the order they were set.
        assertEquals("mongodb://localhost:27017/?retryWrites=false&appName=eldanex", new ConnectionHandle(definition).connectionString());
    }
}
