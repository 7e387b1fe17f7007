/*
 * Shows a row of three push buttons under the stage list, each wired to a listener that receives
 * this panel. The listeners act through the panel's small forwarding methods, which delegate to
 * the StageController held in controller. The configure method gives the query menu the same edit
 * path as the button.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.GridLayoutBuilder;

/**
 * The pipeline's own actions under the stage list: clear it, edit it as a whole, turn every
 * stage on.
 */
class SettingsPanel extends Composite {

    final StageController controller;

    SettingsPanel(Composite parent, StageController controller) {
        super(parent, SWT.NONE);
        this.controller = controller;
        // Three columns keep the three buttons in a single row.
        setLayout(GridLayoutBuilder.create().columns(3).margins(2, 2).build());
        Button clear = new Button(this, SWT.PUSH);
        clear.setText("Clear");
        clear.setToolTipText("Remove every stage");
        clear.addSelectionListener(new ClearListener(this));
        Button configure = new Button(this, SWT.PUSH);
        configure.setText("Edit Pipeline...");
        configure.setToolTipText("Edit the whole pipeline as text");
        configure.addSelectionListener(new ConfigureListener(this));
        Button enable = new Button(this, SWT.PUSH);
        enable.setText("Enable All");
        enable.setToolTipText("Turn every disabled stage on");
        enable.addSelectionListener(new EnableListener(this));
    }

    boolean confirmClear() {
        return controller.editor.confirmClear();
    }

    void clearStages() {
        controller.clearStages();
    }

    void refreshView() {
        controller.refreshView();
    }

    void fireChanged() {
        // Forwards to syncState only, so it neither marks the pipeline modified nor counts a
        // change.
        controller.syncState();
    }

    void setModified(boolean modified) {
        controller.setModified(modified);
    }

    void select(int index) {
        // The index is zero-based; selectStageAt ignores an index outside the pipeline.
        controller.selectStageAt(index);
    }

    void setAllEnabled(boolean enabled) {
        controller.setAllEnabled(enabled);
    }

    /**
     * The same as the Edit Pipeline button, for the query menu.
     */
    void configure() {
        // Runs the button's listener directly with a null event, so the menu item and the button
        // behave alike.
        new ConfigureListener(this).widgetSelected(null);
    }
}
