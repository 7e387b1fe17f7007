package t3.eldanex.gui.taskmonitor;

import java.util.Map;

import t3.utils.tabs.Tab;
import t3.utils.tabs.TabContainer;
import t3.utils.tabs.TabPanel;

/**
 * Tab that opens a TaskMonitorPanel; the type string identifies this tab kind.
 */
public class TaskMonitorTab extends Tab {
  public TaskMonitorTab() {
  }

  public TaskMonitorTab(Map preferences) {
    super(preferences);
  }

  @Override
  public int getVersion() {
    return 2;
  }

  @Override
  public String getType() {
    return "TaskMonitorTab";
  }

  public TaskMonitorPanel createPanel(TabContainer container) {
    return new TaskMonitorPanel(this, container);
  }

  /**
   * Delegates so callers in this package can get the concrete panel type.
   */
  @Override
  public TabPanel createTabPanel(TabContainer container) {
    return createPanel(container);
  }
}
