/*
 * Checks that ShortcutTable takes ID=keys lines from a file in the settings home, which the test
 * points at a temporary folder through a system property. The file is written after getInstance,
 * and the next lookups already see it. An empty value gives 0, and an unreadable value keeps the
 * default.
 */
package t3.utils.shortcuts;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.utils.SettingsPaths;

class ShortcutTableTest {

    @TempDir
    Path home;

    @AfterEach
    void clear() {
        // Clears the property so that later tests do not use this test's temporary home.
        System.clearProperty(SettingsPaths.HOME_PROPERTY);
    }

    @Test
    void userKeysReplaceTheDefaults() throws IOException {
        System.setProperty(SettingsPaths.HOME_PROPERTY, home.toString());
        ShortcutTable table = ShortcutTable.getInstance();
        assertEquals(SWT.MOD1 | 'W', table.getAccelerator(ShortcutId.MAIN_MENU_VIEW_CLOSE_TAB));

        Files.writeString(home.resolve(ShortcutTable.FILE_NAME),
                "MAIN_MENU_VIEW_CLOSE_TAB=M1+F4\nMAIN_MENU_VIEW_NEXT_TAB=\nMAIN_MENU_VIEW_STEP_OUT=no such key\n");
        assertEquals(SWT.MOD1 | SWT.F4, table.getAccelerator(ShortcutId.MAIN_MENU_VIEW_CLOSE_TAB));
        assertEquals(0, table.getAccelerator(ShortcutId.MAIN_MENU_VIEW_NEXT_TAB));
        assertEquals(ShortcutId.MAIN_MENU_VIEW_STEP_OUT.getDefaultAccelerator(),
                table.getAccelerator(ShortcutId.MAIN_MENU_VIEW_STEP_OUT));
    }
}
