/*
 * Copies the follow item's selection into the owning TabLockBar's following flag and updates its
 * image. It then passes the new value to onFollowChanged, if that callback is set.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ContextLockToggleListener extends SelectionAdapter {

	final TabLockBar owner;

	ContextLockToggleListener(TabLockBar owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.following = owner.followItem.getSelection();
		owner.updateFollowImage();
		if (owner.onFollowChanged != null) {
			owner.onFollowChanged.accept(owner.following);
		}
	}
}
