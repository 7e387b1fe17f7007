package t3.eldanex.gui.aggregation;

import java.util.Map;

import org.bson.Document;
import org.bson.json.JsonParseException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

import app.utils.docsview.ViewContext;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The selected stage on one line, e.g. { $limit: 5 }. Enter applies the line to the stage and
 * runs up to it; Reset brings back the stage as it is. A line that cannot be read is reported
 * under it and changes nothing.
 */
class CommandBar extends Composite {

    final StageController controller;
    final Text input;
    final Button applyButton;
    final Button resetButton;
    final Label errorLabel;
    private StageEntry stage;
    private String shownText = "";

    CommandBar(Composite parent, StageController controller) {
        super(parent, SWT.NONE);
        this.controller = controller;
        setLayout(GridLayoutBuilder.create().columns(4).margins(0, 0).build());
        new Label(this, SWT.NONE).setText("Stage:");
        input = new Text(this, SWT.BORDER | SWT.SINGLE);
        input.setMessage("{ $operator: specification } - Enter applies and runs");
        input.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        input.addKeyListener(new EnterKeyListener(this));
        input.addModifyListener(e -> updateButtons());
        applyButton = new Button(this, SWT.PUSH);
        applyButton.setText("Apply");
        applyButton.addListener(SWT.Selection, e -> commitInput());
        resetButton = new Button(this, SWT.PUSH);
        resetButton.setText("Reset");
        resetButton.addSelectionListener(new CommandBarListener(this));
        errorLabel = new Label(this, SWT.WRAP);
        errorLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
        errorLabel.setLayoutData(GridDataBuilder.fillDefaults().span(4, 1).grab(true, false).create());
        updateButtons();
    }

    /**
     * A stage on one line, as the shell writes it.
     */
    static String toLine(StageEntry stage) {
        return "{ " + stage.getOperator() + ": " + stage.getNormalizedSpecification() + " }";
    }

    void showStage(StageEntry shown) {
        stage = shown;
        shownText = shown == null ? "" : toLine(shown);
        reset();
    }

    /**
     * Applies the line to the selected stage, or adds it as a new stage when none is selected.
     * Returns silently after reporting a line that cannot be read.
     */
    void commitInput() {
        String line = input.getText().trim();
        if (line.isEmpty() || line.equals(shownText)) {
            return;
        }
        Document parsed;
        try {
            parsed = Document.parse(line);
        }
        catch (JsonParseException ex) {
            errorLabel.setText(ex.getMessage());
            getParent().layout(true, true);
            return;
        }
        if (parsed.size() != 1) {
            errorLabel.setText("A stage is a document with one operator, e.g. { $limit: 5 }");
            getParent().layout(true, true);
            return;
        }
        Map.Entry<String, Object> entry = parsed.entrySet().iterator().next();
        StageEntry target = stage != null ? stage : controller.addStage();
        target.setOperator(entry.getKey());
        target.setSpecification(StageController.toText(entry.getValue(), true));
        controller.editor.showStage(target, false);
    }

    /**
     * Runs up to the stage of the line.
     */
    void execute() {
        if (errorLabel.getText().isEmpty() && controller.canRun()) {
            controller.runStage();
        }
    }

    void reset() {
        input.setText(shownText);
        errorLabel.setText("");
    }

    void updateButtons() {
        boolean changed = !input.getText().trim().equals(shownText);
        applyButton.setEnabled(changed);
        resetButton.setEnabled(changed || !errorLabel.getText().isEmpty());
    }

    /**
     * Stage items for the context menu of a results view: copy the stage as a shell document.
     */
    static void addMenuItems(Menu menu, ViewContext viewContext, StageEntry stage) {
        MenuItem copy = new MenuItem(menu, SWT.PUSH);
        copy.setText(stage == null ? "Copy Stage" : "Copy " + stage.describe(true));
        copy.setEnabled(stage != null && ViewContext.AGGREGATION.equals(viewContext));
        copy.addListener(SWT.Selection, e -> {
            Clipboard clipboard = new Clipboard(menu.getDisplay());
            try {
                clipboard.setContents(new Object[] { toLine(stage) }, new Transfer[] { TextTransfer.getInstance() });
            }
            finally {
                clipboard.dispose();
            }
        });
    }
}
