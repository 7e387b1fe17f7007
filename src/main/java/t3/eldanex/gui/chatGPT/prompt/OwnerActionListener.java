/*
 * Selection listener that opens the settings of its SettingsHandler on every selection, ignoring
 * the event details.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OwnerActionListener extends SelectionAdapter {
  final SettingsHandler handler;

  OwnerActionListener(SettingsHandler handler) {
    super();
    this.handler = handler;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    handler.openSettings();
  }
}
