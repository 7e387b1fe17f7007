/*
 * On a widget selection, it sets the owning panel's selection type to FIELD; no other selection
 * event is handled.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class FieldSelectedAdapter extends SelectionAdapter {

    final FieldTreePanel owner;

    FieldSelectedAdapter(FieldTreePanel owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.setSelectedType(SelectionType.FIELD);
    }
}
