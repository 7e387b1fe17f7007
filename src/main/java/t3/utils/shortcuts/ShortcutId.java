package t3.utils.shortcuts;

import org.eclipse.swt.SWT;

/**
 * Commands that have a keyboard shortcut, each with its default key. The user may bind another
 * key in shortcuts.properties (see {@link ShortcutTable}).
 */
public enum ShortcutId {
    MAIN_MENU_VIEW_REFRESH_DOCUMENT(SWT.MOD1 | SWT.SHIFT | 'R'),
    MAIN_MENU_VIEW_STEP_INTO_COLUMN(SWT.MOD3 | SWT.ARROW_RIGHT),
    MAIN_MENU_VIEW_STEP_INTO_CELL(SWT.MOD3 | SWT.ARROW_DOWN),
    MAIN_MENU_VIEW_STEP_OUT(SWT.MOD3 | SWT.ARROW_LEFT),
    MAIN_MENU_VIEW_ENABLE_TREE_VIEW(SWT.MOD1 | '1'),
    MAIN_MENU_VIEW_ENABLE_TABLE_VIEW(SWT.MOD1 | '2'),
    MAIN_MENU_VIEW_ENABLE_JSON_VIEW(SWT.MOD1 | '3'),
    MAIN_MENU_VIEW_REFRESH_VIEW(SWT.F5),
    MAIN_MENU_VIEW_TOGGLE_GLOBAL_TOOLBAR(SWT.MOD1 | SWT.SHIFT | 'G'),
    MAIN_MENU_VIEW_CLOSE_TAB(SWT.MOD1 | 'W'),
    MAIN_MENU_VIEW_CLOSE_TAB_NO_PROMPT(SWT.MOD1 | SWT.SHIFT | 'W'),
    MAIN_MENU_VIEW_NEXT_TAB(SWT.MOD1 | SWT.PAGE_DOWN),
    MAIN_MENU_VIEW_PREVIOUS_TAB(SWT.MOD1 | SWT.PAGE_UP);

    private final int defaultAccelerator;

    ShortcutId(int defaultAccelerator) {
        this.defaultAccelerator = defaultAccelerator;
    }

    /** The default key as an SWT accelerator. */
    public int getDefaultAccelerator() {
        return defaultAccelerator;
    }
}
