package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunActionListener
			extends SelectionAdapter {
		
	final AiHelperHeader header;
		
	RunActionListener(AiHelperHeader l) {
		header = l;
	}
	
	/**
	 * Every selection runs the header's onStateChange.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		header.onStateChange.run();
	}				
}
