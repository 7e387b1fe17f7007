/*
 * Builds the header row of the AI helper panel, with a title label and a toolbar holding New,
 * Configure, Pop Out and close items, and drives moving the panel into and out of a separate
 * window. build must run first, because it creates the widgets and the UndockedWindow that the
 * other methods use. Pop Out calls toggleUndock, which opens or docks that window. The window then
 * calls back onPopIn or onPopOut, which flip the undocked flag, report it through onDockChanged,
 * relabel the button and refresh the title.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.chatGPT.GradientProvider;
import t3.utils.gui.ImageLoader;
import t3.utils.gui.icons.SliderDotImages;
import t3.utils.gui.icons.SliderDotState;
import t3.utils.gui.theming.ThemeManager;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtil;
import t3.utils.swt.ToolBarFactory;

class AiHelperHeader {

  /**
   * Composite whose disposal also disposes the undocked shell, and which is laid out again after
   * each toggle.
   */
  private final Composite container;

  /**
   * Holds the header and is passed to UndockedWindow as its content, so the header moves with it
   * into the separate shell.
   */
  private final Composite parentComposite;

  private final Cursor cursor;

  /**
   * Supplies the label text, which depends on the undocked flag, and the full name used as the
   * undocked window's title.
   */
  private final ConnectionTitle title;

  private final Runnable onNewConversation;

  private final Runnable onClose;

  final Runnable onOpenSettings;

  /**
   * Queried once per control by applyBackground; its raw result is cast to Color.
   */
  private final Supplier backgroundSupplier;

  /**
   * Receives true when the window opens and false when the panel docks again.
   */
  private final Consumer onDockChanged;

  private ToolBar toolBar;

  private Label titleLabel;

  private ToolItem popButton;

  private ToolItem closeButton;

  private ToolItem newConversationButton;

  /**
   * Null until build runs, and replaceable through setUndockHandler, so every user checks for
   * null.
   */
  private UndockedWindow undockHandler;

  /**
   * Set true by onPopIn and false by onPopOut; decides whether toggleUndock opens or docks, and
   * which title variant is shown.
   */
  private boolean undocked;

  /**
   * Only copies the config values; no widgets exist until build is called.
   */
  AiHelperHeader(HeaderConfig config) {
    this.container = config.getContainer();
    this.parentComposite = config.getParentComposite();
    this.cursor = config.getCursor();
    this.title = config.getTitleState();
    this.onNewConversation = config.getOnNewConversation();
    this.onClose = config.getOnClose();
    this.onOpenSettings = config.getOnOpenSettings();
    this.backgroundSupplier = config.getBackgroundSupplier();
    this.onDockChanged = config.getOnDockChanged();
  }

  void build() {
    Composite header = new Composite(parentComposite, SWT.NONE);
    applyBackground(header);
    // Redraws the header border in HEADER_BORDER_COLOR on every repaint.
    header.addPaintListener(
        event ->
            SwtUtil.drawBorders(
                event.gc,
                header,
                GradientProvider.HEADER_BORDER_COLOR,
                false,
                true,
                false,
                false));
    header.setLayout(
        GridLayoutBuilder.fillDefaults().numColumns(1).margins(6, 6).create());
    header.setLayoutData(
        GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

    titleLabel = new Label(header, 1);
    titleLabel.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
    applyBackground(titleLabel);
    // Each repaint of the label lays out the header and all its descendants again; the check skips
    // this once the header is disposed.
    titleLabel.addPaintListener(
        event -> {
          if (!SwtUtil.isDisposed(titleLabel.getParent())) {
            titleLabel.getParent().layout(true, true);
          }
        });
    SwtUtil.applyTitleFont(titleLabel);

    toolBar = (ToolBar) ToolBarFactory.DEFAULT.create(header);
    applyBackground(toolBar);
    toolBar.setLayoutData(GridDataBuilder.fillDefaults().create());

    // Toolbar items appear in creation order: New, Configure, Pop Out, then close.
    addNewConversationItem(toolBar);

    ToolItem settingsItem = new ToolItem(toolBar, SWT.PUSH);
    settingsItem.setText("Configure");
    settingsItem.setImage(SliderDotImages.getImage(SliderDotState.CogWheel));
    settingsItem.setToolTipText("Configure");
    settingsItem.addSelectionListener(new RunActionListener(this));

    popButton = new ToolItem(toolBar, SWT.PUSH);
    popButton.setText("Pop Out");
    popButton.setImage(SliderDotImages.getImage(SliderDotState.TabPopOut));
    popButton.setToolTipText("Pop out");

    addCloseItem(toolBar);

    // The stored cursor is applied to the toolbar every time the mouse enters it.
    toolBar.addListener(
        SWT.MouseEnter,
        e -> {
          toolBar.setCursor(cursor);
        });

    // dock() on this handler runs the third argument (onPopOut) and open() runs the fourth
    // (onPopIn).
    undockHandler =
        new UndockedWindow(
            parentComposite, "AI Helper", this::onPopOut, this::onPopIn);

    // Ties the undocked shell's lifetime to the container, so a popped-out window is closed along
    // with the panel.
    container.addDisposeListener(
        e -> {
          if (undockHandler != null) {
            undockHandler.disposeShell();
          }
        });

    // After toggling, the container is laid out again if it is still alive, because docking or
    // undocking moves parentComposite to a different parent.
    popButton.addListener(
        SWT.Selection,
        e -> {
          toggleUndock();
          if (!SwtUtil.isDisposed(container)) {
            container.layout(true, true);
          }
        });
  }

  /**
   * Does nothing if the button is already disposed, so repeated calls are harmless.
   */
  void disposeCloseButton() {
    if (!SwtUtil.isDisposed(closeButton)) {
      closeButton.dispose();
    }
  }

  /**
   * The change is passed to SwtUtil.runOnUiThread and is skipped if the button has been disposed
   * by the time it runs.
   */
  void setNewConversationEnabled(boolean enabled) {
    SwtUtil.runOnUiThread(
        () -> {
          if (!SwtUtil.isDisposed(newConversationButton)) {
            newConversationButton.setEnabled(enabled);
          }
        });
  }

  /**
   * Returns the handler's own result, which is false when no undocked shell is open; without a
   * handler it logs a warning and returns false.
   */
  boolean activateUndocked() {
    if (undockHandler != null) {
      return undockHandler.activate();
    }
    Logger.warn("dockUndockHandler is null, cannot activate undocked window");
    return false;
  }

  /**
   * Later toggles, title refreshes and the dispose listener all use the handler set here.
   */
  void setUndockHandler(UndockedWindow undockHandler) {
    this.undockHandler = undockHandler;
  }

  /**
   * Bails out once the label or container is disposed, so it can be called late during shutdown.
   */
  void refreshTitle() {
    if (SwtUtil.isDisposed(titleLabel) || SwtUtil.isDisposed(container)) {
      return;
    }

    String name = title.getName(undocked);
    titleLabel.setText(name);

    String tabName = title.getFullName();
    // A failure in setTabTitle is only logged, so the header layout below still runs.
    try {
      if (undockHandler != null) {
        undockHandler.setTabTitle(tabName);
      }
    } catch (Exception e) {
      Logger.error(e);
    }

    titleLabel.getParent().layout(true, true);
  }

  private void addNewConversationItem(ToolBar toolBar) {
    newConversationButton = new ToolItem(toolBar, SWT.PUSH);
    newConversationButton.setText("New");
    newConversationButton.setImage(
        SliderDotImages.getImage(SliderDotState.AiHelperNewConversation));
    newConversationButton.setToolTipText("Start new conversation");
    newConversationButton.addListener(
        SWT.Selection,
        e -> {
          onNewConversation.run();
        });
  }

  private void addCloseItem(ToolBar toolBar) {
    closeButton = new ToolItem(toolBar, SWT.PUSH);
    closeButton.setImage(
        ImageLoader.loadImage(ThemeManager.INSTANCE.getIconPath() + "Close.png"));
    closeButton.addListener(
        SWT.Selection,
        e -> {
          onClose.run();
        });
  }

  /**
   * Runs from UndockedWindow.open after the new shell is shown; it also removes the close item
   * from the header.
   */
  private void onPopIn() {
    undocked = true;
    onDockChanged.accept(true);
    popButton.setText("Pop In");
    popButton.setImage(SliderDotImages.getImage(SliderDotState.TabPopIn));
    popButton.setToolTipText("Pop in");

    disposeCloseButton();

    title.setDisplayName("AI Helper");

    refreshTitle();
  }

  /**
   * Runs from UndockedWindow.dock after the content is moved back, before the shell is disposed.
   */
  private void onPopOut() {
    undocked = false;
    onDockChanged.accept(false);
    popButton.setText("Pop Out");
    popButton.setImage(SliderDotImages.getImage(SliderDotState.TabPopOut));
    popButton.setToolTipText("Pop out");

    title.setDisplayName("AI Helper");

    refreshTitle();
  }

  /**
   * Opens or docks depending on the current state. The helper stays open either way; the window's
   * callbacks report the new state.
   */
  private void toggleUndock() {
    if (undockHandler == null) {
      return;
    }

    if (!undocked) {
      undockHandler.open(container.getDisplay());
    } else {
      undockHandler.dock();
    }
  }

  /**
   * Calls the supplier on every use, so each control gets the color current at that moment.
   */
  private void applyBackground(Control control) {
    control.setBackground((Color) backgroundSupplier.get());
  }
}
