/*
 * Calls the owning LeakDialog's refresh on every widget selection this listener receives; the
 * event itself is ignored.
 */
package t3.utils.swtleak;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshSelectionListener extends SelectionAdapter {
	final LeakDialog dialog;
	
	RefreshSelectionListener(LeakDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		dialog.refresh();
	}
}
