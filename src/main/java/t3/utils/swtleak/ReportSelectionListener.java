/*
 * Calls the owning LeakDialog's report on each widget selection; the event's details are not used.
 */
package t3.utils.swtleak;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ReportSelectionListener extends SelectionAdapter {
	final LeakDialog dialog;
	
	ReportSelectionListener(LeakDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		dialog.report();
	}
}
