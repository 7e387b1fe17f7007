/*
 * On a widget selection, it turns the owning panel's selection mode on; default selection is not
 * handled.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class WidgetSelectedAdapter extends SelectionAdapter {

    final FieldTreePanel owner;

    WidgetSelectedAdapter(FieldTreePanel owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        owner.setSelectionMode(true);
    }
}
