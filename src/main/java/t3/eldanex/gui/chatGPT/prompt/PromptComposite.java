/*
 * Builds a prompt editor: a multi-line placeholder text field above a row holding a change-prompt
 * tool item and a Send button. Typing recomputes both buttons and then fires onChange, and
 * handleKeyPress decides whether Enter sends, inserts a newline, or is left to the widget. The
 * buttons are enabled only when the trimmed query is non-blank and canSend() is true, and
 * canSend() is false here, so a subclass must override it before sending can be enabled. The three
 * layout hooks are called from the constructor and let subclasses change margins and spacing.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.gui.chatGPT.ChatPrompts;
import t3.utils.gui.CompletionProvider;
import t3.utils.gui.PlaceholderText;

public class PromptComposite extends org.eclipse.swt.widgets.Composite {
  private final Runnable onChange;
  final Runnable onSend;
  private PlaceholderText promptInput;
  private ToolItem changePromptItem;
  private Button sendButton = null;
  private String promptText;
  /**
   * Consulted first on every key press; a result of Boolean.TRUE consumes the key, and any other
   * result, null included, lets Enter handling continue.
   */
  private Function keyFilter;

  public PromptComposite(
    Composite parent,
    Runnable onSend,
    Runnable onChange,
    Runnable onLabelClick,
    String promptText
  ) {
    super(parent, SWT.NONE);
    this.onSend = onSend;
    this.onChange = onChange;
    this.promptText = promptText;
    // Order matters: the root layout is set before children are added, the input is created before
    // the toolbar row so it sits above it, and reset() runs last because it reads the input and
    // both buttons and calls canSend(), which a subclass may override.
    setLayout(createRootLayout());
    createInput(this);
    Composite toolbarWrapper = new Composite(this, SWT.NONE);
    toolbarWrapper.setLayout(createToolbarLayout());
    toolbarWrapper.setLayoutData(t3.utils.swt.GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
    createToolbar(toolbarWrapper, onLabelClick);
    createSendButton(toolbarWrapper);
    reset();
  }

  protected GridLayout createRootLayout() {
    return t3.utils.swt.GridLayoutBuilder.create().columns(1).build();
  }

  protected GridLayout createToolbarLayout() {
    return t3.utils.swt.GridLayoutBuilder.create().columns(2).build();
  }

  protected GridData createInputLayoutData() {
    return t3.utils.swt.GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build();
  }

  /**
   * Both placeholder switches do nothing once the input is disposed; otherwise they replace the
   * placeholder text, redraw it if the field is empty, and recompute the buttons.
   */
  public void showChatPlaceholder() {
    if (t3.utils.swt.SwtUtil.isDisposed(promptInput)) {
      return;
    }
    promptInput.setPlaceholder("Chat with Global AI Helper in natural language (Press Enter to send)");
    clearIfBlank();
    updateButtons();
  }

  public void showQueryPlaceholder() {
    if (t3.utils.swt.SwtUtil.isDisposed(promptInput)) {
      return;
    }
    promptInput.setPlaceholder("Write your query in natural language (Press Enter to send)");
    clearIfBlank();
    updateButtons();
  }

  private void clearIfBlank() {

    // Only an absent or empty value refreshes the placeholder; whitespace-only text stays as
    // typed.
    if (!promptInput.getTextValue().isPresent() || promptInput.getTextValue().get().isEmpty()) {
      promptInput.refreshPlaceholder();
    }

  }

  public void setKeyFilter(Function keyFilter) {
    this.keyFilter = keyFilter;
  }

  public void setCompletionSource(CompletionProvider completionSource) {
    if (promptInput != null) {
      promptInput.setCompletionProvider(completionSource);
    }
  }

  public Text getEditor() {
    return promptInput.getTextWidget();
  }

  private void createInput(Composite parent) {
    promptInput =
      new PlaceholderText(
        parent,
        "Write your query — @ to attach a tab (Enter to send)",
        org.eclipse.swt.SWT.H_SCROLL | org.eclipse.swt.SWT.V_SCROLL | org.eclipse.swt.SWT.MULTI | org.eclipse.swt.SWT.BORDER
      );
    promptInput.setLayoutData(createInputLayoutData());
    // The buttons are recomputed before onChange runs, so listeners already see the updated
    // enabled state.
    promptInput.addModifyAction(() -> {
      updateButtons();
      onChange.run();
    });
    promptInput.addKeyListener(new PromptInputKeyListener(this));
  }

  private void createToolbar(Composite parent, Runnable onAttachClick) {
    ToolBar attachToolbar = (ToolBar) t3.utils.swt.WidgetFactories.TOOL_BAR.create(parent);
    attachToolbar.setLayoutData(t3.utils.swt.GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).build());
    // The item starts enabled and shows the constructor's promptText; a click runs the
    // constructor's onLabelClick.
    changePromptItem = new ToolItem(attachToolbar, SWT.PUSH);
    changePromptItem.setImage(
      t3.utils.gui.icons.SliderDotImages.getImage(
        t3.utils.gui.icons.SliderDotState.AiHelperChangePromptData
      )
    );
    changePromptItem.addSelectionListener(new RunnableSelectionListener(this, onAttachClick));
    changePromptItem.setEnabled(true);
    changePromptItem.setText(promptText);
  }

  public void setAttachLabel(String label) {
    promptText = label;
    // promptText changes even when the item is disposed; after a text change the toolbar is
    // re-packed and the wrapper re-laid out so the item's new width takes effect.
    if (!t3.utils.swt.SwtUtil.isDisposed(changePromptItem)) {
      changePromptItem.setText(label);
      if (!t3.utils.swt.SwtUtil.isDisposed(changePromptItem.getParent())) {
        changePromptItem.getParent().pack(true);
        changePromptItem.getParent().getParent().layout(true, true);
      }
    }
  }

  private void createSendButton(Composite parent) {
    sendButton = new Button(parent, SWT.NONE);
    // Grabbing horizontal space with END alignment pushes Send to the right edge of the two-column
    // row.
    sendButton.setLayoutData(
      t3.utils.swt.GridDataBuilder.create()
        .grab(true, false)
        .align(SWT.END, SWT.CENTER)
        .build()
    );
    sendButton.addSelectionListener(new RunOnSelectListener(this));
    // This enabled state is temporary; reset() at the end of the constructor recomputes it.
    sendButton.setEnabled(true);
    sendButton.setText("Send");
  }

  /**
   * Checks run in order: nothing happens while Send is disposed or disabled, a filter result of
   * TRUE consumes the key, and non-Enter keys pass through. Ctrl/Command+Enter inserts a newline
   * even with Shift held, plain Enter sends, and Shift+Enter leaves doit unchanged so the widget's
   * default handling applies.
   */
  void handleKeyPress(KeyEvent event) {
    if (t3.utils.swt.SwtUtil.isDisposed(sendButton) || !sendButton.isEnabled()) {
      return;
    }
    if (keyFilter != null && Boolean.TRUE.equals(keyFilter.apply(event))) {
      return;
    }
    if (!KeyCodes.isEnterKey(event.keyCode)) {
      return;
    }
    if (KeyCodes.hasCommandModifier(event.stateMask)) {
      insertNewline(event);
      return;
    }
    if (KeyCodes.hasNoShift(event.stateMask)) {
      onSend.run();
      // Cancelling the event stops the text widget from also inserting a line break for the Enter
      // that sent the prompt.
      event.doit = false;
    }
  }

  private void insertNewline(KeyEvent event) {
    promptInput.getTextWidget().insert("\n");
    event.doit = false;
  }

  /**
   * The change-prompt item is not touched, so it keeps its previous enabled state.
   */
  public void disableAll() {
    disableSend();
    disableInput();
  }

  public void refreshState() {
    applyState();
  }

  public void refreshStateFocused() {
    applyStateWithFocus();
  }

  /**
   * Input enablement follows ChatPrompts.isAvailable(); a blank query also refreshes the
   * placeholder when the input has focus, and the buttons are recomputed last so they reflect the
   * final text.
   */
  private void applyState() {
    if (ChatPrompts.isAvailable()) {
      enableInput();
    } else {
      disableInput();
    }

    if (StringUtils.isBlank(getQuery())) {
      clearInputIfFocused();
    }

    updateButtons();
  }

  /**
   * Availability is read before focusing, and focus is requested even when the input is then
   * disabled.
   */
  private void applyStateWithFocus() {
    boolean available = ChatPrompts.isAvailable();
    focusInput();
    if (available) {
      enableInput();
    } else {
      disableInput();
    }

    if (StringUtils.isBlank(getQuery())) {
      clearInputIfFocused();
    }

    updateButtons();
  }

  public void updateButtons() {
    if (t3.utils.swt.SwtUtil.isAnyDisposed(sendButton, changePromptItem)) {
      return;
    }
    // Example: a query of "  " with canSend() true gives false; "show users" with the base
    // canSend() also gives false; only when both hold are Send and the change-prompt item enabled
    // together.
    boolean enabled =
      StringUtils.isNotBlank(getQuery()) && canSend();
    sendButton.setEnabled(enabled);
    changePromptItem.setEnabled(enabled);
  }

  public void enableAttach() {
    changePromptItem.setEnabled(true);
  }

  public void disableAttach() {
    changePromptItem.setEnabled(false);
  }

  public void enableSend() {
    sendButton.setEnabled(true);
  }

  public void disableSend() {
    sendButton.setEnabled(false);
  }

  /**
   * Returns "" when the value is absent or blank, else the trimmed text, so "  find all  " yields
   * "find all".
   */
  public String getQuery() {
    Optional<String> query = promptInput.getTextValue();
    String text = "";
    if (query.isPresent() && StringUtils.isNotBlank(query.get())) {
      text = query.get();
    }
    return text.trim();
  }

  /**
   * Unlike getQuery, this keeps surrounding whitespace and returns "" only when no value is
   * present.
   */
  public String getRawText() {
    return promptInput.getTextValue().isPresent() ? promptInput.getTextValue().get() : "";
  }

  public void setText(String text) {
    promptInput.setText(text);
  }

  public void restoreState(EditorState editorState) {
    promptInput.setText(editorState.text());
    int charCount = promptInput.getTextWidget().getCharCount();
    // Clamps the saved caret into 0..charCount: with 10 characters restored, an offset of 50
    // becomes 10 and -3 becomes 0.
    int caret = Math.max(0, Math.min(editorState.caretOffset(), charCount));
    promptInput.getTextWidget().setSelection(caret);
  }

  /**
   * The change-prompt item is disabled even when the placeholder is not refreshed; in applyState,
   * updateButtons follows and, with a blank query, keeps it disabled.
   */
  public void clearInputIfFocused() {
    if (
      !t3.utils.swt.SwtUtil.isDisposed(promptInput) &&
      null != promptInput.getDisplay()
    ) {
      Control focused = promptInput.getDisplay().getFocusControl();
      if (focused != null && focused == promptInput.getTextWidget()) {
        promptInput.refreshPlaceholder();
      }
    }
    changePromptItem.setEnabled(false);
  }

  public void focusInput() {
    promptInput.setFocus();
  }

  public void enableInput() {
    promptInput.setEnabled(true);
  }

  public void disableInput() {
    promptInput.setEnabled(false);
  }

  public int getLineHeight() {
    return promptInput.getTextWidget().getLineHeight();
  }

  /**
   * Sets the input's heightHint to line height times the count, measures the whole composite
   * including the toolbar row and margins, then restores the previous hint so the live layout is
   * unchanged. Example: a line height of 16 and 3 lines give a hint of 48, and the result is the
   * composite's preferred height with an input that tall.
   */
  public int computeHeightForLines(ValueHolder lineCount) {
    int desiredHeight = getLineHeight() * lineCount.getValue();
    GridData layoutData = (GridData) promptInput.getLayoutData();
    int initialHeight = layoutData.heightHint;
    layoutData.heightHint = desiredHeight;
    Point computedSize = computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
    layoutData.heightHint = initialHeight;
    return computedSize.y;
  }

  public void reset() {
    refreshState();
  }

  /**
   * The base class never allows sending, so updateButtons keeps Send disabled until a subclass
   * overrides this.
   */
  public boolean canSend() {
    return false;
  }

}
