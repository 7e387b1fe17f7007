/*
 * Holds two run options for one stage controller and sets them on each aggregate before it runs.
 * openOptions shows a modal dialog that fills its controls from the fields, writes the controls
 * back only when OK is pressed and then has the controller sync its state. By default disk use is
 * off and the time is unlimited.
 */
package t3.eldanex.gui.aggregation;

import com.mongodb.client.AggregateIterable;

import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/**
 * The options every run of an editor's pipeline is given: whether the server may write temporary
 * files for large stages, and how long a run may take before the server stops it.
 */
public class AggregationOptions {

    final StageController controller;
    boolean allowDiskUse;
    /** Zero leaves the time unlimited. */
    int maxTimeSeconds;

    AggregationOptions(StageController controller) {
        this.controller = controller;
    }

    AggregateIterable<Document> apply(AggregateIterable<Document> aggregate) {
        // Disk use is always set, so false is passed explicitly as well.
        aggregate.allowDiskUse(allowDiskUse);
        // A time is set only when it is positive, so zero leaves the aggregate without a maximum
        // time.
        if (maxTimeSeconds > 0) {
            aggregate.maxTime(maxTimeSeconds, TimeUnit.SECONDS);
        }
        // Returns the same iterable so a caller can chain further calls on it.
        return aggregate;
    }

    /**
     * Lets the user change the options; they apply from the next run on.
     */
    public void openOptions() {
        OptionsDialog dialog = new OptionsDialog(controller.editor.getShell());
        // Cancel leaves both fields unchanged and skips the sync.
        if (dialog.open() == Window.OK) {
            controller.syncState();
        }
    }

    private class OptionsDialog extends Dialog {
        private Button diskUse;
        private Spinner maxTime;

        OptionsDialog(Shell shell) {
            super(shell);
        }

        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText("Aggregation Options");
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            area.setLayout(new GridLayout(2, false));
            diskUse = new Button(area, SWT.CHECK);
            diskUse.setText("Allow disk use for large stages");
            diskUse.setSelection(allowDiskUse);
            // The empty label fills the second column, so the time label starts a new row.
            new Label(area, SWT.NONE);
            new Label(area, SWT.NONE).setText("Maximum run time in seconds (0 for no limit):");
            maxTime = new Spinner(area, SWT.BORDER);
            // Selection, then minimum 0, maximum 86400 seconds, no decimal digits, a step of 1 and
            // a page step of 60.
            maxTime.setValues(maxTimeSeconds, 0, 86400, 0, 1, 60);
            return area;
        }

        @Override
        protected void okPressed() {
            // The controls are read before super.okPressed closes the dialog and disposes them.
            allowDiskUse = diskUse.getSelection();
            maxTimeSeconds = maxTime.getSelection();
            super.okPressed();
        }
    }
}
