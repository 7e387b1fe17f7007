package t3.eldanex.gui.chatGPT.prompt;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.chatGPT.schema.SchemaSet;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Dialog for selecting which collection fields to include in the AI prompt.
 *
 * <p>{@link #okPressed()} checks that at least one field is selected; if none is,
 * a message is shown and the dialog stays open. Otherwise the selected fields are
 * stored in the {@link AiHelperState}, which is then refreshed.</p>
 */
class FieldSelectionDialog extends ContextLockPanel {
    final SchemaSet promptSchema;
    final AiHelperState view;

    FieldSelectionDialog(
            AiHelperState view,
            Shell parentShell,
            SchemaSet fieldSelectionModel,
            Consumer onSelect,
            SchemaSet promptSchema) {
        super(parentShell, fieldSelectionModel, onSelect);
        this.view = view;
        this.promptSchema = promptSchema;
    }

    @Override
    protected void okPressed() {

        // check that at least one field is selected
        if (promptSchema.getEntries().stream().allMatch(f -> {
            return f.getFieldNames(true).isEmpty();
        })) {
            MessageDialogs.showWarning(getShell(), "No fields selected",
                "No fields are selected. Please select fields to include in the prompt.");
            return;
        }

        // State is changed only after validation passes and the base dialog has handled OK.
        super.okPressed();

        // store the selected schema in the view
        view.promptSchema = promptSchema;

        // re-apply the current selection
        view.promptSchema.setFieldSelection(view.promptSchema.getFieldSelection());

        // index the fields by name
        promptSchema.getEntries().forEach(
            field -> view.promptFields.put(
                field.getKey().getCollectionName(), field));

        // Refreshed last, so it sees the stored schema and every indexed field.
        view.refresh();
    }

}
