package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.pmw.tinylog.Logger;

import t3.utils.Edition;

/**
 * View > History Manager. The item is built only where saved queries and history are licensed;
 * the edition this program runs as is not such a one and has no history store, so the request is
 * only logged.
 */
class HistoryManagerListener extends SelectionAdapter {

    final ViewMenuManager owner;

    HistoryManagerListener(ViewMenuManager owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        Logger.info("History Manager is not available in the {} edition", Edition.current());
    }
}
