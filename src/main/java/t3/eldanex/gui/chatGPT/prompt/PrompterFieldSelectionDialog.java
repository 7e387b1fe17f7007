/*
 * Dialog for choosing which schema fields go into a prompt. On OK it stays open while no entry has
 * a selected field. Otherwise it closes, stores the chosen data as the prompter's attached
 * schemas, files each entry by its key and runs the prompter's update callback.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.chatGPT.schema.SchemaSet;

class PrompterFieldSelectionDialog
			extends ContextLockPanel {

	final SchemaSet promptData;
	final AttachedSchemaPrompter prompter;

	PrompterFieldSelectionDialog(AttachedSchemaPrompter prompter, 
			Shell parentShell, 
			SchemaSet schemaSet, 
			Consumer<SchemaSet> onOk, 
			SchemaSet promptData) {
		super(parentShell, schemaSet, onOk);
		this.prompter = prompter;
		this.promptData = promptData;
	}

  @Override
  protected void okPressed() {
      // Each entry is tested with getFieldNames(true); an empty entry list also counts as all
      // empty, because allMatch on an empty stream is true, so the message is shown.
      boolean allEmpty = promptData.getEntries()
              .stream()
              .allMatch(f -> f.getFieldNames(true).isEmpty());
      if (allEmpty) {
          t3.utils.gui.dialogs.DialogUtil.showMessage(
                  getShell(),
                  "No fields selected",
                  "No fields are selected. Please select fields to include in the prompt."
          );
          return;
      }
      // The base OK handling runs before the prompter is updated.
      super.okPressed();
      prompter.attachedSchemas = promptData;
      prompter.attachedSchemas.setFieldSelection(prompter.attachedSchemas.getFieldSelection());
      // Entries are keyed by their collection, so a schema of the same collection replaces the earlier
      // entry.
      prompter.attachedSchemas.getEntries().forEach(f -> prompter.schemasByCollection.put(f.getKey(), f));
      prompter.onUpdate.run();
  }

}
