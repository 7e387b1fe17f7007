/*
 * Opens the settings of the AiHelperState it was created with whenever the widget it listens to is
 * selected.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectionHandler extends SelectionAdapter {

  final AiHelperState owner;

  SelectionHandler(AiHelperState owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    owner.openSettings();
  }
}
