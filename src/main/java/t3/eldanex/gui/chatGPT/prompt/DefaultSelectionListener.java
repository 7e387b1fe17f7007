/*
 * Confirms the popup's selection on default selection, such as Enter or a double click; plain
 * selection does nothing.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DefaultSelectionListener
extends SelectionAdapter {

	final TabQueryPopup popup;
		
	DefaultSelectionListener(TabQueryPopup popup) {
		this.popup = popup;
	}
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		popup.confirmSelection();
	}
}
