/*
 * Adapts the prompt input for embedding in GlobalAiHelpComposite: sending is allowed only while
 * the owner holds an aiHelper that can itself send, and the layouts use tighter spacing and
 * margins.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import t3.utils.PlatformUtils;

class EmbeddedPromptComposite extends PromptComposite {
  final GlobalAiHelpComposite owner;

  EmbeddedPromptComposite(
    GlobalAiHelpComposite owner,
    Composite parent,
    Runnable onSend,
    Runnable onChange,
    Runnable onLabelClick,
    String promptText
  ) {
    // assigned before super() because the super constructor already calls canSend()
    this.owner = owner;
    super(parent, onSend, onChange, onLabelClick, promptText);
  }

  /**
   * A null aiHelper counts as unable to send, so updateButtons keeps Send and the change-prompt
   * item disabled until a helper is present.
   */
  @Override
  public boolean canSend() {
    return (
      owner.aiHelper != null &&
      owner.aiHelper.canSend()
    );
  }

  @Override
  protected GridLayout createRootLayout() {
    // macOS gets no bottom margin; other platforms keep 5 pixels.
    final int bottomMargin = PlatformUtils.isMac() ? 0 : 5;
    return t3.utils.swt.GridLayoutBuilder.create()
      .spacing(0, 4)
      .margins(5, 5, 5, bottomMargin)
      .columns(1)
      .build();
  }

  @Override
  protected GridLayout createToolbarLayout() {
    return t3.utils.swt.GridLayoutBuilder.create()
      .spacing(0, 0)
      .margins(0, 0)
      .columns(2)
      .build();
  }

  @Override
  protected GridData createInputLayoutData() {
    return t3.utils.swt.GridDataBuilder.create()
      .align(SWT.FILL, SWT.FILL)
      .grab(true, true)
      .build();
  }

}
