/*
 * Builds a dialog with one Group per schema entry of the set. Each Group holds a lock button above
 * a SchemaFieldPanel. A click goes through ContextLockButtonListener, which is given this dialog
 * and the section. Lock state is kept in lockedSections. showLockState flips it and enables or
 * disables the field panel, while updateLockButton redraws the button from it. Lock state stays in
 * the dialog; OK hands on only the schema set.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.chatGPT.schema.SchemaEntry;
import t3.eldanex.gui.chatGPT.schema.SchemaSet;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.gui.icons.SliderDotImages;
import t3.utils.gui.icons.SliderDotState;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Field selection for a prompt: one section per collection of the set, where the user ticks the
 * fields the prompt tells the AI about. A section's lock button freezes its choice. OK hands the
 * set to onSelect and closes.
 */
abstract class ContextLockPanel extends BaseDialog {

    final SchemaSet schemas;
    final Consumer<SchemaSet> onSelect;
    /**
     * Holds the Group widgets that are locked, so a section's state is looked up by the widget
     * itself; it starts empty, so every section opens unlocked.
     */
    private final Set<Composite> lockedSections = new HashSet<>();

    ContextLockPanel(Shell parent, SchemaSet schemas, Consumer<SchemaSet> onSelect) {
        super(parent);
        this.schemas = schemas;
        this.onSelect = onSelect;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Select Fields");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        new Label(area, SWT.NONE).setText("Choose the fields the prompt tells the AI about.");
        for (SchemaEntry entry : schemas.getEntries()) {
            Group section = new Group(area, SWT.NONE);
            section.setText(entry.getKey().getCollectionName());
            section.setLayout(GridLayoutBuilder.swtDefaults().numColumns(1).create());
            section.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());
            Button lockButton = new Button(section, SWT.PUSH);
            lockButton.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.END, SWT.CENTER).create());
            // The listener gets both the dialog and its section, so one dialog method can act on
            // whichever section was clicked.
            lockButton.addSelectionListener(new ContextLockButtonListener(this, section));
            new SchemaFieldPanel(section, entry).setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());
            // Called once per section right after it is built, so the button shows the unlocked
            // image and "Lock" text from the start.
            updateLockButton(section);
        }
        return area;
    }

    /**
     * Locks the section's field choice, or unlocks it.
     */
    void showLockState(Composite section) {
        // remove returns true only if the section was locked, so one call toggles the state: a
        // locked section is removed and becomes unlocked, and an unlocked one is added back as
        // locked.
        boolean locked = !lockedSections.remove(section);
        if (locked) lockedSections.add(section);
        // Only SchemaFieldPanel children are disabled, so the lock button stays clickable to
        // unlock; the button's look is not touched here and comes from updateLockButton.
        for (Control child : section.getChildren()) {
            if (child instanceof SchemaFieldPanel) child.setEnabled(!locked);
        }
    }

    void updateLockButton(Composite section) {
        boolean locked = lockedSections.contains(section);
        for (Control child : section.getChildren()) {
            if (child instanceof Button) {
                Button button = (Button) child;
                button.setImage(SliderDotImages.getImage(locked ? SliderDotState.LockLocked : SliderDotState.LockUnlocked));
                button.setText(locked ? "Unlock" : "Lock");
                button.setToolTipText(locked ? "The field choice of this collection is locked" : "Lock the field choice of this collection");
                // Relayouts the section because switching between "Lock" and "Unlock" changes the
                // button's preferred width.
                section.layout(true);
            }
        }
    }

    @Override
    protected void okPressed() {
        // onSelect receives the set before super.okPressed closes the dialog, so the callback runs
        // while the dialog's widgets still exist.
        onSelect.accept(schemas);
        super.okPressed();
    }
}
