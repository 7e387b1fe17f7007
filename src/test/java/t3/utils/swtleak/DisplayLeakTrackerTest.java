package t3.utils.swtleak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pmw.tinylog.Configurator;
import org.pmw.tinylog.writers.FileWriter;

class DisplayLeakTrackerTest {

    @Test
    void leakedImageIsListedAndReportedDisposedOneIsNot(@TempDir Path dir) throws Exception {
        // GTK allows one Display at a time; the tracker must create its own.
        if (Display.getCurrent() != null) {
            Display.getCurrent().dispose();
        }
        DisplayLeakTracker tracker = new DisplayLeakTracker();
        Path log = dir.resolve("leaks.log");
        FileWriter writer = new FileWriter(log.toString());
        Configurator.currentConfig().addWriter(writer).activate();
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
            Table table = (Table) find(dialog.getShell(), Table.class);
            assertEquals(1, table.getItemCount());
            assertEquals("org.eclipse.swt.graphics.Image", table.getItem(0).getText(0));
            assertEquals("2", table.getItem(0).getText(1));
            String text = Files.readString(log);
            assertTrue(text.contains("There are 2 additional native SWT resource allocations:\norg.eclipse.swt.graphics.Image: 2"), text);
            // Both images come from the same line, so they form one hot spot and one path in each tree.
            assertTrue(text.contains("Resource allocation hot spot (1) leaked 2 native SWT resources"), text);
            assertTrue(text.contains("+- " + DisplayLeakTrackerTest.class.getName() + ".leakedImageIsListedAndReportedDisposedOneIsNot(DisplayLeakTrackerTest.java:"), text);

            leaked.forEach(Image::dispose);
            dialog.refresh();
            assertEquals(0, table.getItemCount());
            assertTrue(tracker.getLeakedObjects().isEmpty());
        } finally {
            Configurator.currentConfig().removeWriter(writer).activate();
            tracker.getDisplay().dispose();
        }
    }

    @Test
    void traceTreeCountsSharedFramesAndKeepsBranchesApart() {
        Error first = new Error();
        Error second = new Error();
        TraceNode root = DisplayLeakTracker.buildTraceTree(List.of(first, second), true);

        assertEquals(2, root.getCount());
        // Root first: the shared outer frames come first, then the two allocation lines branch.
        TraceNode node = root;
        while (node.getChildren().size() == 1) {
            node = (TraceNode) node.getChildren().values().iterator().next();
            assertEquals(2, node.getCount());
        }
        assertEquals(2, node.getChildren().size());
        // A trace seen once is no hot spot.
        assertTrue(DisplayLeakTracker.groupByTrace(List.of(first, second)).isEmpty());
    }

    private static Control find(org.eclipse.swt.widgets.Composite parent, Class type) {
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                return child;
            }
            if (child instanceof org.eclipse.swt.widgets.Composite composite) {
                Control found = find(composite, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
