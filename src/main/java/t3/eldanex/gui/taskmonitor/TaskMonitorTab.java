/*
 * Defines the tab type that hosts a task monitor, creating a TaskMonitorPanel for each container
 * it is placed in. The static open method stores the chosen connection's id as a string under the
 * panel's connection-id key in a fresh preference map, then wraps a new tab built from those
 * preferences in a DescriptorTab on the current editor area.
 */
package t3.eldanex.gui.taskmonitor;

import java.util.HashMap;
import java.util.Map;

import app.eldanex.gui.AppContext;
import t3.model.tree.nodes.ConnectionNode;
import t3.utils.tabs.Tab;
import t3.utils.tabs.TabContainer;
import t3.utils.tabs.TabPanel;
import t3.utils.widgets.editor.DescriptorTab;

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

  @Override
  public TabPanel createTabPanel(TabContainer container) {
    return createPanel(container);
  }

  /**
   * Opens a Task Monitor tab in the main window on a connection of the connection tree.
   */
  public static DescriptorTab open(ConnectionNode node) {
    Map preferences = new HashMap();
    preferences.put(TaskMonitorPanel.CONNECTION_ID, node.getConnection().getId().toString());
    return new DescriptorTab(AppContext.getCurrent().getEditorArea(), new TaskMonitorTab(preferences));
  }
}
