/*
 * Action panel that counts as complete only when the host's configuration is valid and chat
 * prompts are available; its layout is a single column.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.chatGPT.ChatPrompts;
import t3.utils.PlatformUtils;
import t3.utils.swt.GridLayoutBuilder;

class ValidatedPanel extends ActionPanel {

	final AiHelperState panelHost;

	ValidatedPanel(AiHelperState panelHost,
					Composite parent,				 
					Runnable onSubmit, 
					Runnable onClose,
					Runnable onRefresh) {
		super(parent, onSubmit, onClose, onRefresh);
		this.panelHost = panelHost;
	}

  @Override
  public boolean isComplete() {
      boolean cfgOk = panelHost.config.isValid();
      boolean promptOk = ChatPrompts.isAvailable();

      return cfgOk && promptOk;
  }
	 
	@Override
	protected GridLayout createLayout() {
		// The last margin argument is 0 on Mac and 5 elsewhere; the other margins are 5, and the
		// spacing is 0 and 4.
		int bottom = PlatformUtils.isMac()? 0 : 5;

				return GridLayoutBuilder.create()
						.spacing(0,4)
						.margins(5, 5, 5, bottom)
						.columns(1)
						.build();
	}

}
