/*
 * Stores the undocked AI helper window's size each time that window is resized. UndockedWindow
 * registers it on its shell, and positionWindow reads the saved size back the next time the window
 * opens.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;

import t3.eldanex.gui.chatGPT.ChatPrompts;

class ControlResizeListener extends ControlAdapter {

  final UndockedWindow owner;

  ControlResizeListener(UndockedWindow owner) {
    this.owner = owner;
  }

  @Override
  public void controlResized(ControlEvent e) {
    // Uses the shell's outer bounds, saved under the owner's windowKey.
    Rectangle bounds = owner.shell.getBounds();
    int width = bounds.width;
    int height = bounds.height;
    ChatPrompts.saveWindowSize(owner.windowKey, width, height);
  }
}
