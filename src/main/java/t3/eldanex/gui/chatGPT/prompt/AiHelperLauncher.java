/*
 * Opens a tab for a helper session's connection and database through the app context, and fills
 * the new tab's first editor with the session's query text.
 */
package t3.eldanex.gui.chatGPT.prompt;

import t3.eldanex.gui.tabs.OpenedTab;
import t3.utils.swt.model.ConnectionRegistry;

class AiHelperLauncher {
  private final app.eldanex.gui.AppContext appWindow;
  private final HelperSession context;

  AiHelperLauncher(
    app.eldanex.gui.AppContext appWindow,
    HelperSession context
  ) {
    this.appWindow = appWindow;
    this.context = context;
  }

  void open() {
    ConnectionRegistry connectionRegistry = appWindow.getConnectionManager().getRegistry();
    appWindow.openTab(
      connectionRegistry,
      context.getConnection(),
      context.database(),
      null,
      null,
      null,
      null,
      selection -> { },
      null,
      null,
      selection -> applyTabSelection(selection),
      "GLOBAL_AI_HELPER"
    );
  }

  /**
   * Inserts nothing when the opened tab has no editors; otherwise only the first editor receives
   * the text.
   */
  private void applyTabSelection(OpenedTab selection) {
    if (!selection.getEditors().isEmpty()) {
      selection.getEditors().get(0).insertText(context.getQueryText());
    }
  }
}
