/*
 * Selection handler bound to one connection definition at construction. Selecting the widget asks
 * the menu bar owner's application window to open that connection; the event itself is not read.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.connman.model.ConnectionDefinition;

class ConnectionSelectionListener extends SelectionAdapter {

    final MenuBarManager owner;
    final ConnectionDefinition connection;

    ConnectionSelectionListener(MenuBarManager owner, ConnectionDefinition connection) {
        this.owner = owner;
        this.connection = connection;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        this.owner.appWindow.openConnection(connection);
    }
}
