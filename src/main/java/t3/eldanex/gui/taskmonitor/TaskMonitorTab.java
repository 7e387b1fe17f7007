package t3.eldanex.gui.taskmonitor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.model.tree.nodes.LockableConnectionNode;
import t3.utils.tabs.Tab;
import t3.utils.tabs.TabContainer;
import t3.utils.tabs.TabPanel;
import t3.utils.widgets.editor.DescriptorTab;
import t3.utils.widgets.editor.EditorArea;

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

  /**
   * Opens a Task Monitor tab on the connection with that id.
   */
  public static DescriptorTab open(EditorArea area, UUID connectionId) {
    Map preferences = new HashMap();
    preferences.put(TaskMonitorPanel.CONNECTION_ID, connectionId.toString());
    return new DescriptorTab(area, new TaskMonitorTab(preferences));
  }

  /**
   * Adds "Task Monitor" to the connection tree's context menu, enabled on a MongoDB connection.
   */
  public static void addTreeAction(TreeViewer tree, Supplier<EditorArea> area) {
    Control control = tree.getControl();
    Menu menu = control.getMenu() == null ? new Menu(control) : control.getMenu();
    control.setMenu(menu);
    MenuItem item = new MenuItem(menu, SWT.PUSH);
    item.setText("Task Monitor");
    menu.addListener(SWT.Show, event -> item.setEnabled(selectedConnection(tree) != null));
    item.addListener(SWT.Selection, event -> {
      LockableConnectionNode node = selectedConnection(tree);
      if (node != null) {
        open(area.get(), node.getConnection().getId());
      }
    });
  }

  private static LockableConnectionNode selectedConnection(TreeViewer tree) {
    Object element = tree.getStructuredSelection().getFirstElement();
    return element instanceof LockableConnectionNode ? (LockableConnectionNode) element : null;
  }
}
