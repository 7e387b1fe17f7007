/*
 * Selection listener bound to one attached tab; on selection it hands that tab to the owning
 * TabLockBar's onTabPicked callback, and does nothing while that callback is null.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.mcp.context.AttachedTab;

class TabSelectionListener extends SelectionAdapter {
  final AttachedTab tab;
  final TabLockBar owner;

  TabSelectionListener(TabLockBar owner, AttachedTab tab) {
    super();
    this.owner = owner;
    this.tab = tab;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    if (owner.onTabPicked != null) {
      owner.onTabPicked.accept(tab);
    }
  }
}
