/*
 * Opens the TabLockBar's tab menu on every mouse-down over the control this handler is attached
 * to.
 */
package t3.eldanex.gui.chatGPT.prompt;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class MouseDownHandler extends MouseAdapter {
    final TabLockBar connection;

    @Override
    public void mouseDown(MouseEvent e) {
        connection.showTabMenu();
    }
}
