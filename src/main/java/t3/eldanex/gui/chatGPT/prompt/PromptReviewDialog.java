/*
 * Shows a read-only review dialog: a wrapped explanatory label above a group holding the prompt
 * data in a scrolling, non-editable text field, with a default Close button. The shell title is
 * set while the dialog area is built, and the prompt data is trimmed before it is shown.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PromptReviewDialog extends t3.utils.gui.dialogs.BaseDialog {
  private final String text;
  private final String promptData;
  private Button closeButton;

  public PromptReviewDialog(Shell parentShell, String text, String promptData) {
    super(parentShell);
    this.text = text;
    this.promptData = promptData;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    getShell().setText("Review prompt data");

    // The container asks for 500 pixels of width and the data group for 400 by 200; their grab
    // flags let both grow with the dialog.
    final Composite container = (Composite) super.createDialogArea(parent);
    container.setLayoutData(t3.utils.swt.GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).hint(500, SWT.DEFAULT).build());

    final Label info = new Label(container, SWT.WRAP);
    // A SWT.WRAP label needs a width hint to wrap instead of sizing itself to its full single
    // line.
    info.setLayoutData(
      t3.utils.swt.GridDataBuilder.create().align(SWT.FILL, SWT.FILL).hint(350, SWT.DEFAULT).grab(true, false).build()
    );
    info.setText(this.text);

    final var dataGroup = new Group(container, SWT.NONE);
    dataGroup.setLayout(t3.utils.swt.GridLayoutBuilder.create().build());
    dataGroup.setLayoutData(
      t3.utils.swt.GridDataBuilder.create().align(SWT.FILL, SWT.FILL).hint(400, 200).grab(true, true).build()
    );

    final var dataText = new Text(dataGroup, SWT.WRAP | SWT.V_SCROLL);
    dataText.setLayoutData(
      t3.utils.swt.GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build()
    );
    dataText.setEditable(false);
    dataText.setBackground(t3.eldanex.gui.chatGPT.ChatPalette.TEXT_BACKGROUND);
    dataText.setText(promptData.trim());
    return container;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // Buttons from createExtraButtons are added first; Close uses the OK id and is the default
    // button.
    createExtraButtons(parent);
    closeButton = createButton(
      parent,
      IDialogConstants.OK_ID,
      IDialogConstants.CLOSE_LABEL,
      true
    );
  }
}
