/*
 * Static predicates over SWT key codes and modifier masks that decide how Enter behaves in the
 * prompt.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.SWT;

final class KeyCodes {
  private KeyCodes() {}

  static boolean isEnterKey(int keyCode) {
    return keyCode == SWT.CR || keyCode == SWT.LF;
  }

  // Ctrl or Command held
  static boolean hasCommandModifier(int stateMask) {
    return (stateMask & (SWT.CTRL | SWT.COMMAND)) != 0;
  }

  // Shift not held
  static boolean hasNoShift(int stateMask) {
    return (stateMask & SWT.SHIFT) == 0;
  }
}
