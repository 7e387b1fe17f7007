/*
 * Selection listener whose handler does nothing, for places that need a listener object but no
 * response.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class NoOpListener extends SelectionAdapter {
    @Override
    public void widgetSelected( SelectionEvent e ) {
        //ignore
    }
}
