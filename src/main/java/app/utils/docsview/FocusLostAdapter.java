/*
 * When focus is lost, the panel commits the pending edit before updating its selection with true.
 */
package app.utils.docsview;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class FocusLostAdapter extends FocusAdapter {

    final FieldTreePanel owner;

    FocusLostAdapter(FieldTreePanel owner) {
        this.owner = owner;
    }

    @Override
    public void focusLost(FocusEvent event) {
        owner.commitEdit();
        owner.updateSelection(true);
    }
}
