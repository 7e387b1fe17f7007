package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

class ContextLockButtonListener extends SelectionAdapter {

	final Composite composite;
	final ContextLockPanel owner;

	ContextLockButtonListener(ContextLockPanel owner, Composite composite) {
		this.owner = owner;
		this.composite = composite;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Updates the dialog's lock state, then its button, both for the composite this listener
		// was created with.
		owner.showLockState(composite);
		owner.updateLockButton(composite);
	}
}
