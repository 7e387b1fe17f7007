package t3.utils.views;

import t3.utils.tabs.TabContainer;

/**
 * The editor tab that hosts a {@link ViewComponent}.
 */
public interface ViewContainer extends TabContainer {
}
