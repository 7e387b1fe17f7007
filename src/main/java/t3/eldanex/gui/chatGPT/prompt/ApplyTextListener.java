/*
 * Handles selection of the apply control: depending on the owner's caller it may first offer a
 * save or check for a cancelled save, and only then hands the text field's current text to the
 * owner's onApply consumer.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;

import t3.utils.widgets.editor.EditorTab;
import t3.eldanex.gui.query.editor.QueryEditor;
import t3.utils.SaveOptions;
import t3.utils.Saveable;
import t3.utils.save.SaveHelper;

class ApplyTextListener extends SelectionAdapter {
	
	final Text textField;
	final QueryResultPanel owner;
	
	ApplyTextListener(QueryResultPanel owner, Text textField) {
		this.owner = owner;
		this.textField = textField;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// A QueryEditor caller gets a save prompt labelled "Save Changes", and cancelling it stops
		// the apply; an EditorTab caller whose save was cancelled stops it too.
		if (owner.caller instanceof QueryEditor) {
			SaveOptions opt = new SaveOptions();
			opt.saveLabel = "Save Changes";
			SaveHelper.promptSave((Saveable) owner.caller, opt);
			if(opt.cancelled) return;
		} else if (owner.caller instanceof EditorTab && ((EditorTab) owner.caller).isSaveCancelled()) {
			return;
		}
	    owner.onApply.accept(textField.getText()); 	
	}
}
