package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DefaultSelectionListener
extends SelectionAdapter {

	final TabQueryPopup panel;
		
	DefaultSelectionListener(TabQueryPopup l) {
		panel = l;
	}
	/**
	 * Default selection, such as Enter or a double-click, confirms at once.
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		panel.confirmSelection();
	}
}
