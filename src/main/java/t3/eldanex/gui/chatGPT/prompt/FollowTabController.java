/*
 * Keeps the attached tab matched to the tab selected in the global TabSelectionHub for as long as
 * following is on. initialize subscribes to the hub and removes the subscription when the widget
 * is disposed. Hub notifications are moved to the UI thread before a tab is applied. onChange runs
 * only when a different tab is really attached.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.Objects;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import t3.mcp.context.AttachedTab;
import t3.mcp.tabs.TabSelectionHub;
import t3.utils.swt.SwtUtil;

class FollowTabController {

	static final boolean followByDefault = true;

	private final TabAttachmentManager tabs;
	private final Widget widget;
	private final Runnable onChange;
	/**
	 * The listener is kept in one field so that the very same reference that was added is the one
	 * removed on dispose.
	 */
	private final Consumer<AttachedTab> tabListener = this::onFollowedTabChanged;
	private boolean following = followByDefault;

	FollowTabController(TabAttachmentManager tabs, Widget widget, Runnable onChange) {
		this.tabs = tabs;
		this.widget = widget;
		this.onChange = onChange;
	}

	void initialize() {
		TabSelectionHub.getInstance().addListener(tabListener);
		if (null != widget) {
			widget.addListener(SWT.Dispose, e -> TabSelectionHub.getInstance().removeListener(tabListener));
		}
		if (following) applyCurrentTab();
	}

	boolean isFollowing() {
		return following;
	}

	void setFollowing(boolean value) {
		// Turning following on attaches the hub's current tab at once; turning it off keeps
		// whatever tab is attached.
		if (following == value) return;
		following = value;
		if (value) applyCurrentTab();
	}

	void applyCurrentTab() {
		AttachedTab current = TabSelectionHub.getInstance().getSelected();
		applyTab(current);
	}

	private void onFollowedTabChanged(AttachedTab attached) {
		// The flag is checked before the hop to the UI thread, and applyTab does not check it
		// again.
		if (!following) return;
		SwtUtil.runOnUiThread(() -> applyTab(attached));
	}

	private void applyTab(AttachedTab tab) {
		if (null == tab) return;
		try {
			// An equal tab leaves everything as it is, so onChange does not fire again for
			// repeated notifications about the same tab.
			if (Objects.equals(tabs.getAttachedTab(), tab)) return;
			tabs.setAttachedTab(tab);
			if (null != onChange) onChange.run();
		} catch (Exception e) {
			Logger.error(e, "FollowTabController: failed to apply followed tab");
		}
	}
}
