/*
 * Selection handler that closes the active tab of the owner's current editor area, passing false
 * to close; ViewMenuManager attaches it to Close Tab.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.widgets.editor.EditorTab;

class CloseTabListener extends SelectionAdapter {

    final ViewMenuManager owner;

    CloseTabListener(ViewMenuManager owner) {
        this.owner = owner;
    }
    @Override
    public void widgetSelected(final SelectionEvent event) {

        EditorTab tab =  this.owner.editorAreaSupplier.get().getActiveTab();
        // With no active tab, the selection is ignored.
        if( tab != null )
            tab.close( false );
    }
}
