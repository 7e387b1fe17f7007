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
        ValueTable values = new ValueTable(new Shell(Display.getDefault()), "Options", List.of("retryWrites=false"));
        values.create();
        try {
            Table table = values.getViewer().getTable();

            assertEquals(2, table.getItemCount());
            assertEquals("retryWrites=false", table.getItem(0).getText());
            assertEquals("(enter a value)", table.getItem(1).getText());
            assertEquals(List.of("retryWrites=false"), values.getValues());
        } finally {
            values.getShell().getParent().dispose();
        }
    }
}
