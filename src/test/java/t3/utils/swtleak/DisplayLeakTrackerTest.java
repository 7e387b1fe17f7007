/*
 * Tests DisplayLeakTracker with LeakDialog. After a baseline snapshot, two undisposed images must
 * be reported as leaks, but an image disposed before the report must not. The leaks are checked in
 * the dialog's table, grouped by class with a count, and in the text that a tinylog file writer,
 * added for the test, records. Disposing the leaks and calling refresh must then empty the table.
 */
package t3.utils.swtleak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pmw.tinylog.Configurator;
import org.pmw.tinylog.writers.FileWriter;

class DisplayLeakTrackerTest {

    @Test
    void leakedImageIsListedAndReportedDisposedOneIsNot(@TempDir Path dir) throws Exception {
        // GTK allows one Display at a time, and the tracker must create its own.
        if (Display.getCurrent() != null) {
            Display.getCurrent().dispose();
        }
        DisplayLeakTracker tracker = new DisplayLeakTracker();
        FileWriter log = new FileWriter(dir.resolve("leaks.log").toString());
        // The writer must be active before report(), because the assertions read its file
        // afterwards.
        Configurator.currentConfig().addWriter(log).activate();
        try {
            tracker.snapshotBaseline();
            List<Image> leaked = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                leaked.add(new Image(tracker.getDisplay(), 4, 4));
            }
            new Image(tracker.getDisplay(), 4, 4).dispose();

            LeakDialog dialog = new LeakDialog(null, tracker, Set.of());
            dialog.report();

            assertEquals(leaked, tracker.getLeakedObjects());
            // The table is found through the dialog's layout: the shell's second child is a
            // SashForm whose first child is the table.
            Table table = (Table) ((SashForm) dialog.getShell().getChildren()[1]).getChildren()[0];
            assertEquals(1, table.getItemCount());
            assertEquals("org.eclipse.swt.graphics.Image", table.getItem(0).getText(0));
            assertEquals("2", table.getItem(0).getText(1));
            String text = Files.readString(dir.resolve("leaks.log"));
            assertTrue(text.contains("There are 2 additional native SWT resource allocations:\norg.eclipse.swt.graphics.Image: 2"), text);
            // Both images come from one line: one hot spot, and that frame in each trace tree.
            assertTrue(text.contains("Resource allocation hot spot (1) leaked 2 native SWT resources"), text);
            assertTrue(text.contains("+- " + getClass().getName() + ".leakedImageIsListedAndReportedDisposedOneIsNot(DisplayLeakTrackerTest.java:"), text);

            leaked.forEach(Image::dispose);
            dialog.refresh();
            assertEquals(0, table.getItemCount());
        } finally {
            // Done in finally so that a failed assertion still leaves no extra writer and no open
            // Display for later tests.
            Configurator.currentConfig().removeWriter(log).activate();
            tracker.getDisplay().dispose();
        }
    }
}
