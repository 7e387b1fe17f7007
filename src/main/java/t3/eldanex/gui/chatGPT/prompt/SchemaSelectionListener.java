package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SchemaSelectionListener extends SelectionAdapter {
			
		final ContextLockPanel dialog;
		
		SchemaSelectionListener(ContextLockPanel dialog) {
			this.dialog = dialog;
		}
		
		/**
		 * Passes the dialog's current schemas to onSelect on every selection.
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			dialog.onSelect.accept(dialog.schemas);
		}				
	}
