package t3.eldanex.gui.chatGPT.prompt;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.chatGPT.schema.SchemaSet;

/**
 * Field selection dialog that copies the chosen schemas into the owning prompter on OK.
 */
class FieldSelectionDialog2
			extends ContextLockPanel {

	final SchemaSet promptData;
	final AttachedSchemaPrompter dialogOwner;

	FieldSelectionDialog2(AttachedSchemaPrompter l, 
			Shell pShell, 
			SchemaSet schemaSet, 
			Consumer<SchemaSet> onOk, 
			SchemaSet promptData) {
		super(pShell, schemaSet, onOk);
		dialogOwner = l;
		this.promptData = promptData;
	}

  @Override
  protected void okPressed() {
      // allMatch is true for an empty schema list, so no schemas is treated the same as no fields
      // selected.
      boolean allEmpty = promptData.getEntries()
              .stream()
              .allMatch(f -> f.getFieldNames(true).isEmpty());
      if (allEmpty) {
          t3.utils.gui.dialogs.DialogUtil.showMessage(
                  getShell(),
                  "No fields selected",
                  "No fields are selected. Please select fields to include in the prompt."
          );
          // Keeps the dialog open so the user can select fields.
          return;
      }
      super.okPressed();
      dialogOwner.attachedSchemas = promptData;
      dialogOwner.attachedSchemas.setFieldSelection(dialogOwner.attachedSchemas.getFieldSelection());
      // Entries are keyed by collection name, so a schema with the same name replaces the earlier
      // entry.
      dialogOwner.attachedSchemas.getEntries().forEach(f -> dialogOwner.schemasByCollection.put(f.getKey(), f));
      dialogOwner.onUpdate.run();
  }

}
