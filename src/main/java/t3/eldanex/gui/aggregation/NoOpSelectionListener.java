/*
 * Selection listener whose widgetSelected does nothing, so selections on the widgets it is
 * attached to have no effect.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class NoOpSelectionListener extends SelectionAdapter {

    @Override
    public void widgetSelected(SelectionEvent evt) {
        // do nothing
    }
}
