/*
 * Binds a selection control to the given AiHelperHeader, whose onOpenSettings action runs on
 * selection.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunActionListener
			extends SelectionAdapter {
		
	final AiHelperHeader header;
		
	RunActionListener(AiHelperHeader header) {
		this.header = header;
	}
	
	/**
	 * Every selection runs the header's onOpenSettings.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		header.onOpenSettings.run();
	}				
}
