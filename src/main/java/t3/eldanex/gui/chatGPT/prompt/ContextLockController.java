/*
 * Ties the tab lock bar to a FollowTabController so that the chat's attached tab and the helper
 * session's context stay in step with the user's choices. The bar's follow toggle switches
 * following on or off, and picking a tab on the bar attaches that tab directly. The follower
 * reports tabs it attaches from the global selection through onFollowedTabApplied. Construct the
 * object first, then call initialize once: that registers the follower, syncs the bar and loads
 * the context. While following is on, buildContextPrompt adds instructions that confine the model
 * to the attached tab.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.mcp.context.AttachedTab;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtil;

class ContextLockController {

	private final ChatContext host;
	private final TabLockBar lockWidget;

	private final FollowTabController follower;

	ContextLockController(ChatContext host) {
		this.host = host;
		this.lockWidget = createLockWidget(host.getLockParent());
		this.follower = new FollowTabController(
			host.getTabAttachmentManager(),
			host.getTabWidget(),
			this::onFollowedTabApplied
		);
	}

	TabLockBar getLockWidget() {
		return lockWidget;
	}

	void initialize() {
		follower.initialize();
		refreshLockWidget();
		host.getHelperSession().refreshContext();
	}

	void applyFollowState(Object dataState) {
		// A missing or non-Boolean saved state falls back to followByDefault (true), so a null
		// dataState turns following on.
		boolean shouldFollow = dataState instanceof Boolean b ? b : FollowTabController.followByDefault;
		follower.setFollowing(shouldFollow);
		refreshLockWidget();
	}

	boolean isFollowing() {
		return follower.isFollowing();
	}

	/**
	 * The bar is refreshed only when the flag really changes; an unchanged state is left alone.
	 */
	void stopFollowing() {
		if (follower.isFollowing()) {
			follower.setFollowing(false);
			refreshLockWidget();
		}
	}

	void refreshLockWidget() {
		// Callbacks can arrive after the bar is disposed, and touching a disposed SWT widget
		// throws, so this returns early.
		if (SwtUtil.isDisposed(lockWidget)) return;
		lockWidget.setFollowing(follower.isFollowing());
		lockWidget.setLockedTab(host.getTabAttachmentManager().getAttachedTab());
	}

	String buildContextPrompt() {
		// The result is an empty string, which adds nothing, when following is off or no tab is
		// attached.
		if (!follower.isFollowing()) return "";
		AttachedTab tab = host.getTabAttachmentManager().getAttachedTab();
		if (tab == null) return "";
		StringBuilder sb = new StringBuilder();
		sb.append("\n\nContext lock: ON. ");
		sb.append("Restrict ALL reasoning, queries, and schema inferences to the attached tab declared above. ");
		sb.append("Do not reference or infer details from other open tabs, databases, or collections. ");
		// A blank database or collection name leaves out its sentence, so the prompt never names
		// an empty target.
		if (StringUtils.isNotBlank(tab.databaseName())) {
			sb.append("The only database to use is '").append(tab.databaseName()).append("'. ");
		}
		if (StringUtils.isNotBlank(tab.collectionName())) {
			sb.append("The only collection to use is '").append(tab.collectionName()).append("'. ");
		}
		sb.append("For data questions, execute a MongoDB query against this collection using the available tools and return the actual results — never claim that records exist or do not exist without executing.");
		return sb.toString();
	}

	private TabLockBar createLockWidget(Composite parent) {
		TabLockBar widget = new TabLockBar(parent, this::onLockToggled, this::onTabSelected);
		// The width hint of 5 stops the bar's preferred size from widening the parent, while fill
		// and grab let it take the spare width of its row.
		widget.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).hint(5, SWT.DEFAULT).grab(true, false).build());
		return widget;
	}

	/**
	 * A newly followed tab means a new context, so the old conversation is dropped before the
	 * context is reloaded and listeners are notified.
	 */
	private void onFollowedTabApplied() {
		host.getHelperSession().clearConversation();
		host.getHelperSession().refreshContext();
		host.getOnChange().run();
		refreshLockWidget();
	}

	private void onLockToggled(boolean following) {
		// The flag is set before the refresh because switching following on may attach the current
		// tab, and the bar should then show that tab.
		follower.setFollowing(following);
		refreshLockWidget();
		host.getOnChange().run();
	}

	private void onTabSelected(AttachedTab tab) {
		if (tab == null) return;
		AttachedTab previous = host.getTabAttachmentManager().getAttachedTab();
		// Tabs are matched by tabId, and having no previous tab counts as a change. Choosing the
		// same tab again keeps the conversation but still reloads the context.
		boolean tabChanged = previous == null || !previous.tabId().equals(tab.tabId());
		host.getTabAttachmentManager().setAttachedTab(tab);
		if (tabChanged) host.getHelperSession().clearConversation();
		host.getHelperSession().refreshContext();
		refreshLockWidget();
		host.getOnChange().run();
	}
}
