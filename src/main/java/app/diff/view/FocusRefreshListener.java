/*
 * Refreshes the owning CompareView every time the widget it listens to gains focus; the event
 * details go unused.
 */
package app.diff.view;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class FocusRefreshListener extends FocusAdapter {

    final CompareView owner;

    FocusRefreshListener(final CompareView owner) {
        this.owner = owner;
    }

    @Override
    public void focusGained(FocusEvent e) {
        owner.refresh();
    }

}
