/*
 * Shows a borderless popup just above an anchor control that lists AttachedTab matches and lets
 * the user pick one. show creates the shell lazily, fills the list, positions it and returns focus
 * to the anchor, so typing stays there. The anchor's key events go through handleKey, which
 * closes, confirms, moves the selection or picks a tab. The list's own listeners receive the popup
 * itself, and handleTextKey replays typed characters into the anchor when it is a Text field.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.mcp.context.AttachedTab;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtil;

public class TabQueryPopup {

  private static final int POPUP_HEIGHT = 230;

  private static final int MIN_WIDTH = 320;

  private final Control anchor;

  /**
   * Receives the chosen tab; it is never called for the empty-list placeholder row.
   */
  private final Consumer onSelect;

  private Shell shell;

  private Text queryText;

  private List list;

  /**
   * Parallel to the rows in the list, so a list index is also an index here; it is replaced on
   * every show.
   */
  private java.util.List<AttachedTab> items = Collections.emptyList();

  public TabQueryPopup(Control anchor, Consumer<AttachedTab> onSelect) {
    this.anchor = anchor;
    this.onSelect = onSelect;
  }

  /**
   * A popup that is hidden but not disposed counts as closed.
   */
  public boolean isOpen() {
    return !SwtUtil.isDisposed(this.shell) && this.shell.isVisible();
  }

  public void show(final String query, final java.util.List<AttachedTab> results) {
    if (SwtUtil.isDisposed(anchor) || SwtUtil.isDisposed(anchor.getShell())) {
      return;
    }

    // The shell is reused between calls and rebuilt only after it has been disposed.
    if (SwtUtil.isDisposed(shell)) {
      createShell();
    }

    queryText.setText(query == null ? "" : query);
    // The results are copied into a new list, so later changes to the caller's list do not shift
    // the row mapping.
    items = new ArrayList<>(results);
    refreshList();
    layoutShell();
    shell.setVisible(true);

    // Focus goes back to the anchor, so typing continues there while the popup is visible.
    if (!SwtUtil.isDisposed(anchor)) {
      anchor.setFocus();
    }
  }

  public void close() {
    if (!SwtUtil.isDisposed(shell)) {
      shell.setVisible(false);
    }
  }

  public void dispose() {
    if (!SwtUtil.isDisposed(shell)) {
      shell.dispose();
    }
  }

  public boolean handleKey(final KeyEvent keyEvent, final Runnable onConfirm) {
    if (!isOpen()) {
      return false;
    }

    if (keyEvent.keyCode == SWT.ESC) {
      close();
      keyEvent.doit = false;
      return true;
    }

    // Checked before the plain Enter case, so Ctrl or Command with Enter runs onConfirm and never
    // selects a tab.
    if (isConfirmKey(keyEvent)) {
      close();
      onConfirm.run();
      keyEvent.doit = false;
      return true;
    }

    if (keyEvent.keyCode == SWT.ARROW_DOWN) {
      moveSelection(1);
      keyEvent.doit = false;
      return true;
    }

    if (keyEvent.keyCode == SWT.ARROW_UP) {
      moveSelection(-1);
      keyEvent.doit = false;
      return true;
    }

    // Plain Enter picks the selected tab; in every handled case doit is cleared so the anchor does
    // not also process the key.
    if (keyEvent.keyCode == SWT.CR || keyEvent.keyCode == SWT.LF) {
      confirmSelection();
      keyEvent.doit = false;
      return true;
    }

    return false;
  }

  private void createShell() {
    // The shell is owned by the anchor's shell and is a tool window that stays on top.
    shell = new Shell(anchor.getShell(), SWT.BORDER | SWT.ON_TOP | SWT.TOOL);
    shell.setLayout(
        GridLayoutBuilder.swtDefaults().numColumns(1).extendedMargins(6, 6, 6, 6).create());

    queryText = new Text(shell, SWT.BORDER | SWT.READ_ONLY);
    queryText.setLayoutData(GridDataBuilder.swtDefaults().grab(true, false).create());
    queryText.setMessage("Query preview");

    list = new List(shell, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
    list.setLayoutData(
        GridDataBuilder.fillDefaults().grab(true, true).hint(SWT.DEFAULT, 180).create());
    list.addSelectionListener(new DefaultSelectionListener(this));
    list.addKeyListener(new PopupKeyListener(this));

    shell.pack();
  }

  private void refreshList() {
    if (SwtUtil.isDisposed(list)) {
      return;
    }

    list.removeAll();

    // With no items, a placeholder row is shown and selected; the items.isEmpty checks elsewhere
    // keep it from being picked.
    if (items.isEmpty()) {
      list.add("No matching open tabs");
      list.select(0);
      return;
    }

    items.stream().map(this::formatItem).forEach(list::add);

    list.select(0);
  }

  private void moveSelection(int offset) {
    if (items.isEmpty() || SwtUtil.isDisposed(list)) {
      return;
    }

    // With no selection, -1 counts as row 0; the result is kept within 0 and size-1, so with 3
    // items, moving down from row 2 stays on row 2.
    int currentIndex = Math.max(0, list.getSelectionIndex());
    int nextIndex = Math.max(0, Math.min(items.size() - 1, currentIndex + offset));

    list.select(nextIndex);
  }

  final void confirmSelection() {
    if (items.isEmpty() || SwtUtil.isDisposed(list)) {
      close();
      return;
    }

    int selectedIndex = list.getSelectionIndex();

    // An out-of-range selection falls back to the first item.
    if (selectedIndex < 0 || selectedIndex >= items.size()) {
      selectedIndex = 0;
    }

    onSelect.accept(items.get(selectedIndex));
    close();
  }

  /**
   * Blank parts are skipped: tab "Orders", connection "local", blank database and collection
   * "items" give "Orders — local / items".
   */
  private String formatItem(AttachedTab tab) {
    StringBuilder sb = new StringBuilder();
    sb.append(nullToEmpty(tab.tabName()));

    if (tab.connectionName() != null && !tab.connectionName().isBlank()) {
      sb.append(" — ").append(tab.connectionName());
    }

    if (tab.databaseName() != null && !tab.databaseName().isBlank()) {
      sb.append(" / ").append(tab.databaseName());
    }

    if (tab.collectionName() != null && !tab.collectionName().isBlank()) {
      sb.append(" / ").append(tab.collectionName());
    }

    return sb.toString();
  }

  /**
   * The popup is at least 320 wide, or as wide as the anchor, and 230 high. It sits 6 pixels above
   * the anchor and is clamped to the monitor's client area; an anchor at y 100 on a monitor
   * starting at 0 gives y -136, which becomes 0.
   */
  private void layoutShell() {
    if (SwtUtil.isDisposed(shell) || SwtUtil.isDisposed(anchor)) {
      return;
    }

    Point size = anchor.getSize();
    Point origin = anchor.toDisplay(0, 0);
    int width = Math.max(MIN_WIDTH, size.x);
    int height = POPUP_HEIGHT;
    Rectangle bounds = getMonitorArea();
    int x = clamp(origin.x, bounds.x, bounds.x + bounds.width - width);
    int y = origin.y - height - 6;

    if (y < bounds.y) {
      y = bounds.y;
    }

    y = clamp(y, bounds.y, bounds.y + bounds.height - height);

    shell.setBounds(x, y, width, height);
  }

  private Rectangle getMonitorArea() {
    Monitor m = anchor.getMonitor();

    // Falls back to the primary monitor when the anchor reports none.
    if (m != null) {
      return m.getClientArea();
    }

    return anchor.getDisplay().getPrimaryMonitor().getClientArea();
  }

  /**
   * When the range is empty, as with a popup 320 wide on a 300-wide area, min wins, so the left or
   * top edge stays on screen.
   */
  private static int clamp(int value, int min, int max) {
    if (max < min) {
      return min;
    }

    return Math.max(min, Math.min(max, value));
  }

  private static boolean isConfirmKey(KeyEvent e) {
    return (e.stateMask & (SWT.CTRL | SWT.COMMAND)) != 0
        && (e.keyCode == SWT.CR || e.keyCode == SWT.LF);
  }

  // Applies plain typing, backspace and delete to the anchor text field.
  final boolean handleTextKey(KeyEvent e) {
    if (!(anchor instanceof Text)) {
      return false;
    }

    Text text = (Text) anchor;

    if (SwtUtil.isDisposed(text)) {
      return false;
    }

    // Keys with Ctrl, Alt or Command are left to normal handling.
    if ((e.stateMask & (SWT.CTRL | SWT.ALT | SWT.COMMAND)) != 0) {
      return false;
    }

    if (e.keyCode == SWT.BS) {
      backspace(text);
      return true;
    }

    if (e.keyCode == SWT.DEL) {
      deleteForward(text);
      return true;
    }

    // Only printable characters are inserted; codes below 32 and DEL are not.
    if (e.character >= 32 && e.character != SWT.DEL) {
      insert(text, String.valueOf(e.character));
      return true;
    }

    return false;
  }

  /**
   * A selection is deleted as a whole; otherwise the character before the caret is removed, so
   * "abc" with the caret at 2 becomes "ac" with the caret at 1.
   */
  private static void backspace(Text text) {
    Point range = getSelectionRange(text);

    if (range.y > range.x) {
      replaceRange(text, range.x, range.y, "");
      return;
    }

    if (range.x <= 0) {
      return;
    }

    replaceRange(text, range.x - 1, range.x, "");
  }

  /**
   * Mirrors backspace but removes the character after the caret, and does nothing at the end of
   * the text.
   */
  private static void deleteForward(Text text) {
    Point range = getSelectionRange(text);

    if (range.y > range.x) {
      replaceRange(text, range.x, range.y, "");
      return;
    }

    if (range.x >= text.getCharCount()) {
      return;
    }

    replaceRange(text, range.x, range.x + 1, "");
  }

  private static void insert(Text text, String value) {
    Point range = getSelectionRange(text);
    replaceRange(text, range.x, range.y, value);
  }

  /**
   * Puts the two selection ends in order, whichever direction the selection was made.
   */
  private static Point getSelectionRange(Text text) {
    Point selection = text.getSelection();
    int start = Math.min(selection.x, selection.y);
    int end = Math.max(selection.x, selection.y);
    return new Point(start, end);
  }

  /**
   * Both indices are clamped into the current text: "abc" with 1 to 5 and "X" becomes "aX" with
   * the caret at 2, just after the inserted value.
   */
  private static void replaceRange(Text text, int start, int end, String value) {
    String current = nullToEmpty(text.getText());
    int safeStart = Math.max(0, Math.min(start, current.length()));
    int safeEnd = Math.max(safeStart, Math.min(end, current.length()));
    text.setText(current.substring(0, safeStart) + value + current.substring(safeEnd));
    text.setSelection(safeStart + value.length());
  }

  private static String nullToEmpty(String s) {
    return s == null ? "" : s;
  }
}
