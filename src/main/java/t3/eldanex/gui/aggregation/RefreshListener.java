/*
 * On selection refreshes the stage editor's outputs and then calls syncState, in that order.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshListener extends SelectionAdapter {
    
    final StageEditor editor;

    RefreshListener(StageEditor editor) {
        this.editor = editor;
    }
    
    @Override
    public void widgetSelected(SelectionEvent evt) {
        editor.refreshOutputs();
        editor.syncState();
    }
}
