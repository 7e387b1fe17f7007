package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SchemaSelectionListener extends SelectionAdapter {
			
		final ContextLockPanel panel;
		
		SchemaSelectionListener(ContextLockPanel l) {
			panel = l;
		}
		
		/**
		 * Passes the panel's current schemas to onSelect on every selection.
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			panel.onSelect.accept(panel.schemas);
		}				
	}
