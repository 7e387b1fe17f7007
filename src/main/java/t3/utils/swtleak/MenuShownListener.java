/*
 * Calls the owning LeakDialog's updateMenu each time an SWT menu is shown.
 */
package t3.utils.swtleak;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;

class MenuShownListener extends MenuAdapter {
	final LeakDialog dialog;
	
	MenuShownListener(LeakDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void menuShown(MenuEvent e) {
		dialog.updateMenu();
	}
}
