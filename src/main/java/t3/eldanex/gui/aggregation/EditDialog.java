/*
 * Lets the user edit the whole pipeline as one text. The dialog area holds a resizable, monospaced
 * multi-line field filled from the controller's pipeline text, disabled stages included. On OK the
 * text goes back to the controller, which replaces the stages. Text that cannot be parsed leaves
 * the dialog open with the parser's message in the title area.
 */
package t3.eldanex.gui.aggregation;

import org.bson.json.JsonParseException;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.GridDataBuilder;

/**
 * The whole pipeline as text, as the shell writes it. OK replaces the stages with what the text
 * holds; text that cannot be read keeps the dialog open with the reason.
 */
class EditDialog extends TitleAreaDialog {

    final SettingsPanel panel;
    private Text text;

    EditDialog(Shell shell, SettingsPanel panel) {
        super(shell);
        this.panel = panel;
        // Adds resizing to the inherited style; the text field grabs all extra space.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Edit Pipeline");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        setTitle("Edit Pipeline");
        setMessage("One document per stage, e.g. [ { $match: { status: \"A\" } }, { $limit: 5 } ]; all of them run.");
        text = new Text(area, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        text.setFont(JFaceResources.getTextFont());
        text.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        // True includes disabled stages, so the text shows every stage.
        text.setText(panel.controller.getPipelineText(true));
        return area;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(640, 480);
    }

    @Override
    protected void okPressed() {
        try {
            panel.controller.setPipelineText(text.getText());
        }
        catch (JsonParseException ex) {
            setErrorMessage(ex.getMessage());
            return;
        }
        super.okPressed();
    }
}
