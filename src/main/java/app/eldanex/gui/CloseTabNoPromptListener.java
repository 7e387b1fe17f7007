package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.widgets.editor.EditorTab;

/**
 * Closes the editor area's active tab without asking to save it. Nothing happens when no tab is
 * active.
 */
class CloseTabNoPromptListener extends SelectionAdapter {

    final ViewMenuManager owner;

    CloseTabNoPromptListener(ViewMenuManager owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        EditorTab tab = owner.editorAreaSupplier.get().getActiveTab();
        if (tab != null) tab.close(true);
    }
}
