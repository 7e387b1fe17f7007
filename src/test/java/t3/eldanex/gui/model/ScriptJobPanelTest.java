/*
 * Drives a script job tab from opening it on a collection, through export, to reopening it in a
 * new main window. The settings home is a temporary folder, and ScriptJobTab is registered with
 * TabKinds before the AppContext is built. The job's second unit gets a target under a regular
 * file, so export must report it as skipped. Closing the shell saves the open tabs, and a second
 * AppContext reads them back, so the test compares the restored job and table with the exported
 * ones.
 */
package t3.eldanex.gui.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.AppContext;
import t3.model.tree.nodes.ConnectionNode;
import t3.utils.SettingsPaths;
import t3.utils.connman.ConnectionManager;
import t3.utils.tabs.TabKinds;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.DatabaseNode;
import t3.utils.widgets.editor.DescriptorTab;

class ScriptJobPanelTest {
    @TempDir
    Path home;

    @AfterEach
    void stop() {
        // Disposes the main shell if one was built, then restores the settings home.
        if (AppContext.getShell() != null) AppContext.getShell().dispose();
        System.clearProperty(SettingsPaths.HOME_PROPERTY);
    }

    /**
     * Casts the active tab to DescriptorTab and its component to ScriptJobPanel; any other kind of
     * active tab throws ClassCastException.
     */
    private static ScriptJobPanel activePanel() {
        return (ScriptJobPanel) ((DescriptorTab) AppContext.getCurrent().getEditorArea().getActiveTab()).getComponent();
    }

    @Test
    void jobOpenedOnACollectionIsExportedAndFoundAgainAfterARestart() throws IOException {
        System.setProperty(SettingsPaths.HOME_PROPERTY, home.toString());
        // As Main does before the window is built.
        TabKinds.register(ScriptJobTab.TYPE, ScriptJobTab::new);
        new AppContext(Display.getDefault());
        // Builds a tree node over the first stored connection definition.
        ConnectionNode connection = new ConnectionNode(ConnectionManager.getInstance().getDefinitions().get(0));
        ScriptJobTab.open(new CollectionNode(new DatabaseNode(connection, "shop"), "orders"));
        ScriptJobPanel panel = activePanel();
        panel.addUnit();
        NumberedUnit second = panel.addUnit();
        // A regular file named "file", so a target path beneath it cannot be written.
        Path notAFolder = Files.createFile(home.resolve("file"));
        panel.setTarget(second, notAFolder.resolve("orders.txt").toString());
        panel.export();

        Path jobFolder = ScriptJobStore.getJobFolder(panel.getJob().getJobId());
        assertTrue(Files.isDirectory(jobFolder));
        // One output line per unit: unit 1 prepares the job folder, and unit 2 is skipped, naming
        // the file it cannot write under.
        assertEquals("Unit 1: prepared " + jobFolder + "\nUnit 2: skipped, cannot write to " + notAFolder + "\n", panel.getOutput());
        Table table = panel.getViewer().getTable();
        // Column 0 holds the unit number; column 2 holds the path reported for the target.
        assertEquals("2", table.getItem(1).getText(0));
        assertEquals(notAFolder.toString(), table.getItem(1).getText(2));

        // The window saves its tabs when closed; the next one opens the tab again, which reads the job back.
        AppContext.getShell().close();
        new AppContext(Display.getDefault());
        ScriptJobPanel restored = activePanel();
        // The restored job must equal the exported one, compared through toMap.
        assertEquals(panel.getJob().toMap(), restored.getJob().toMap());
        assertEquals(notAFolder.toString(), restored.getViewer().getTable().getItem(1).getText(2));
    }
}
