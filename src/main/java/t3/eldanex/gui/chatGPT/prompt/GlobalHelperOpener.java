/*
 * Opens the global AI helper as an editor tab, using the current selection and the stored
 * session's connection, database and collection. If a tab comes back, it sends the session's
 * prompt into it.
 */
package t3.eldanex.gui.chatGPT.prompt;

import app.eldanex.gui.AppContext;
import t3.utils.widgets.editor.EditorTab;
import t3.utils.swt.context.SelectionContext;

class GlobalHelperOpener {
  private final AppContext appWindow;

  private final HelperSession context;

  GlobalHelperOpener(AppContext appWindow, HelperSession context) {
    this.appWindow = appWindow;
    this.context = context;
  }

  void openGlobalHelper() {
    // The selection context is read at call time, not at construction.
    SelectionContext selectionContext = appWindow.getSelectionProvider().getSelectionContext();
    EditorTab result =
        appWindow.openHelperTab(
            selectionContext,
            context.connection(),
            context.database(),
            context.collection().value(),
            false,
            "GLOBAL_AI_HELPER");

    // A null result means no tab was opened, so no prompt is sent.
    if (result != null) {
      result.sendPrompt(context.prompt());
    }
  }
}
