package t3.utils.connman;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

class ValueTableTest {

    @Test
    void valueColumnPromptsForTheEmptyRow() {
        Shell shell = new Shell(Display.getDefault());
        try {
            ValueTable values = new ValueTable(shell, "Option", List.of("retryWrites=false"));
            Table table = values.getViewer().getTable();

            assertEquals(2, table.getItemCount());
            assertEquals("retryWrites=false", table.getItem(0).getText());
            assertEquals("(enter a value)", table.getItem(1).getText());
            assertEquals(List.of("retryWrites=false"), values.getValues());
        } finally {
            shell.dispose();
        }
    }
}
