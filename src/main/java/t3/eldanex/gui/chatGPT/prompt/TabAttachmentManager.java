/*
 * Keeps the tab attached to a prompt and re-binds it to a currently open tab. attachWithRetry
 * polls TabRegistry's open tabs through Display.timerExec until one matches the attached tab's
 * type, connection, database and collection; the match replaces the stored tab, and
 * onAttachChanged fires when the id differs. Closing the attached tab, or running out of attempts,
 * detaches it and reports null to onAttachChanged.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.mcp.context.AttachedTab;
import t3.mcp.tabs.TabRegistry;

public class TabAttachmentManager {
  /**
   * With 20 attempts 250 ms apart, the first try is immediate and the last comes about 4750 ms
   * later, after 19 delays.
   */
  private static final int MAX_ATTEMPTS = 20;
  private static final int RETRY_DELAY_MS = 250;
  private AttachedTab attachedTab;
  private final PromptComposite promptComposite;
  /**
   * Receives the new AttachedTab after a re-bind that changed the id, or null after a detach.
   */
  private final Consumer onAttachChanged;

  public TabAttachmentManager(
    PromptComposite promptComposite,
    Consumer onAttachChanged
  ) {
    this.promptComposite = promptComposite;
    this.onAttachChanged = onAttachChanged;
  }

  public AttachedTab getAttachedTab() {
    return attachedTab;
  }

  public void setAttachedTab(AttachedTab attachedTab) {
    this.attachedTab = attachedTab;
  }

  public void onTabClosed(UUID tabId) {
    // Ignored once the prompt or its parent is disposed, so no callback reaches disposed widgets.
    if (isUnusable()) {
      return;
    }
    if (
      attachedTab != null &&
      attachedTab.tabId().equals(tabId)
    ) {
      Logger.info("Attached tab was closed, clearing explicit tab attachment.");
      detach();
    }
  }

  private boolean isUnusable() {
    return (
      t3.utils.swt.SwtUtil.isDisposed(promptComposite) ||
      t3.utils.swt.SwtUtil.isDisposed(promptComposite.getParent())
    );
  }

  public void attachWithRetry() {
    if (attachedTab == null) {
      return;
    }
    tryAttach(MAX_ATTEMPTS);
  }

  private void tryAttach(int attemptsLeft) {
    if (cannotAttach()) {
      return;
    }

    if (applyMatch(TabRegistry.getInstance().getOpenTabs())) {
      return;
    }

    scheduleRetry(attemptsLeft);
  }

  private boolean cannotAttach() {
    return (
      attachedTab == null ||
      t3.utils.swt.SwtUtil.isDisposed(promptComposite)
    );
  }

  private boolean applyMatch(List<AttachedTab> candidates) {
    Optional<AttachedTab> match = findMatch(
      attachedTab,
      candidates
    );
    if (match.isEmpty()) {
      return false;
    }

    UUID previousTabId = attachedTab.tabId();
    AttachedTab found = match.get();
    // Example: a tab restored with a fresh id matches an open tab with the same target but a
    // different id, so the listener is told; a match with the same id only swaps in the registry's
    // object, without notifying.
    boolean changed = !Objects.equals(previousTabId, found.tabId());

    attachedTab = found;
    if (changed) {
      onAttachChanged.accept(attachedTab);
    }
    return true;
  }

  /**
   * Stops when the display is gone or disposed; after the last attempt the tab is not open (e.g.
   * one of an earlier run), so the attachment is dropped.
   */
  private void scheduleRetry(int attemptsLeft) {
    // attemptsLeft counts the attempt just made: a failing tryAttach(1) lands here and detaches,
    // which gives 20 tries in all.
    if (attemptsLeft <= 1) {
      detach();
      return;
    }

    Display display = promptComposite.getDisplay();
    if (display == null || display.isDisposed()) {
      return;
    }

    display.timerExec(RETRY_DELAY_MS, () -> tryAttach(attemptsLeft - 1));
  }

  private Optional<AttachedTab> findMatch(
    AttachedTab target,
    List<AttachedTab> candidates
  ) {
    List<AttachedTab> matches = candidates
      .stream()
      .filter(candidate -> isSameTabTarget(target, candidate))
      .toList();

    if (matches.isEmpty()) {
      return Optional.empty();
    }

    // Among same-target tabs, one with the same name wins; otherwise the first in registry order
    // is taken, so two open tabs on one collection are told apart by name.
    return matches
      .stream()
      .filter(candidate ->
        StringUtils.equals(
          candidate.tabName(),
          target.tabName()
        )
      )
      .findFirst()
      .or(() -> Optional.of(matches.get(0)));
  }

  private boolean isSameTabTarget(
    AttachedTab left,
    AttachedTab right
  ) {
    if (left == null || right == null) {
      return false;
    }
    // StringUtils.equals treats two nulls as equal, so tabs without a collection still match each
    // other; tab name and id play no part here.
    return (
      left.tabType() == right.tabType() &&
      StringUtils.equals(
        left.connectionId(),
        right.connectionId()
      ) &&
      StringUtils.equals(
        left.databaseName(),
        right.databaseName()
      ) &&
      StringUtils.equals(
        left.collectionName(),
        right.collectionName()
      )
    );
  }

  public void detach() {
    // Notifies with null even when nothing was attached.
    attachedTab = null;
    onAttachChanged.accept(null);
  }

  public boolean hasCollection(AttachedTab tab) {
    return (
      tab != null &&
      StringUtils.isNotBlank(
        tab.collectionName()
      )
    );
  }
}
