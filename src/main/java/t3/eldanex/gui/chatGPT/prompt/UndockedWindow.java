/*
 * Moves a content composite out of its parent into a separate top-level shell and back again. open
 * builds the shell, sizes it from saved settings near the cursor, reparents the content and runs
 * onUndock. dock, which the shell's close button also triggers, returns the content to its
 * original parent, runs onDock and disposes the shell. The shell and windowKey are
 * package-visible, so ControlResizeListener can save the size under the same key that
 * positionWindow loads.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.chatGPT.ChatPrompts;
import t3.utils.AppIcons;
import t3.utils.settings.WindowKey;
import t3.utils.settings.WindowSettings;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtil;

public class UndockedWindow {

  private final Composite parentComposite;

  /**
   * Null or disposed whenever the content is docked; open and dock test it to decide whether a
   * window exists.
   */
  Shell shell;

  private final Composite content;

  private final Runnable onDock;

  private final Runnable onUndock;

  private String tabTitle;

  final WindowKey windowKey =
      WindowSettings.getInstance().getWindowKey("AI_Helper_UnDocked_Window");

  public UndockedWindow(
      Composite content, String title, Runnable onDock, Runnable onUndock) {
    this.content = content;
    // The original parent is captured once here and is where dock puts the content back.
    this.parentComposite = content.getParent();
    this.tabTitle = title;
    this.onDock = onDock;
    this.onUndock = onUndock;
  }

  public void setTabTitle(String name) {
    this.tabTitle = name;
    if (!SwtUtil.isDisposed(shell)) {
      shell.setText(name);
    }
  }

  /**
   * Does nothing without a display, when a shell is already open, or when the content or its
   * parent is already disposed.
   */
  public void open(Display display) {
    if (display == null) {
      return;
    }

    if (!SwtUtil.isDisposed(shell)) {
      return;
    }

    if (SwtUtil.isDisposed(content) || SwtUtil.isDisposed(parentComposite)) {
      return;
    }

    shell = new Shell(display, SWT.SHELL_TRIM);
    shell.setText(tabTitle);
    shell.setLayout(
        GridLayoutBuilder.fillDefaults().create());
    // The minimum height equals the top-level shell's current height, and the minimum width is
    // 500.
    shell.setMinimumSize(
        500, SwtUtil.getTopShell(content.getShell()).getSize().y);

    positionWindow(display);

    // Closing the window is cancelled and turned into a dock, so the content goes back to its
    // parent instead of being disposed with the shell.
    shell.addListener(
        SWT.Close,
        event -> {
          event.doit = false;
          dock();
        });

    shell.addControlListener(new ControlResizeListener(this));

    // The content is reparented before the shell opens, and onUndock runs only after the shell is
    // visible.
    content.setParent(shell);
    shell.layout();

    applyIcon();
    shell.open();
    onUndock.run();
  }

  public void dock() {
    if (parentComposite == null || SwtUtil.isDisposed(content)) {
      return;
    }

    // The content is moved back before disposeShell; disposing a shell disposes its children. A
    // disposed shell makes this a no-op, so onDock runs at most once per open.
    if (!SwtUtil.isDisposed(shell)) {
      content.setParent(parentComposite);
      parentComposite.layout();
      onDock.run();

      disposeShell();
    }
  }

  public void positionWindow(Display display) {
    // The saved size is loaded with 400 and 600 given as width and height.
    int[] dimensions = ChatPrompts.loadWindowSize(windowKey, 400, 600);
    int width = dimensions[0];
    int height = dimensions[1];

    shell.setSize(width, height);
    // The minimum size set in open may have made the shell larger than asked.
    width = shell.getSize().x;
    height = shell.getSize().y;

    Point loc = display.getCursorLocation();
    Rectangle monitorBounds = ChatPrompts.getMonitorBounds(display, loc);
    int offset = 20;
    // The window sits 20 pixels right of and below the cursor, pulled back so its far edges stay
    // on the monitor; for a cursor at (1800, 900), a 500x600 shell on a 1920x1080 monitor at the
    // origin lands at (1420, 480).
    int x = Math.min(loc.x + offset, monitorBounds.x + monitorBounds.width - width);
    int y = Math.min(loc.y + offset, monitorBounds.y + monitorBounds.height - height);

    shell.setLocation(x, y);
  }

  /**
   * Clears the field after disposal, so a later open builds a fresh shell.
   */
  public void disposeShell() {
    if (!SwtUtil.isDisposed(shell)) {
      shell.dispose();
      shell = null;
    }
  }

  /**
   * Returns false while docked; otherwise brings the open shell to the front and returns true.
   */
  public boolean activate() {
    if (SwtUtil.isDisposed(shell)) {
      return false;
    }
    Logger.trace("Activating undocked AI Helper window");
    SwtUtil.bringToFront(shell);
    return true;
  }

  /**
   * Uses only the first image AppIcons supplies, and leaves the shell without one when the list is
   * empty.
   */
  public void applyIcon() {
    List images = new ArrayList<>();
    AppIcons.addIcons(images);
    if (CollectionUtils.isNotEmpty(images)) {
      shell.setImage((Image) images.get(0));
    }
  }

  protected void setShell(Shell shell) {
    this.shell = shell;
  }
}
