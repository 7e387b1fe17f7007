/*
 * Refreshes the active tab of the owner's editor area, but only when a tab is open and says it can
 * refresh.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.widgets.editor.EditorTab;

/**
 * Refreshes what the active tab shows.
 */
class RefreshViewListener extends SelectionAdapter {

    final ViewMenuManager owner;

    RefreshViewListener(ViewMenuManager owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // The supplier is asked on each click, so the area current at that moment is used.
        EditorTab tab = owner.editorAreaSupplier.get().getActiveTab();
        if (tab != null && tab.canRefresh()) tab.refresh();
    }
}
