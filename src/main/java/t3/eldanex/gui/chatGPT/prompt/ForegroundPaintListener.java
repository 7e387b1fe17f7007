/*
 * Sets the text field's foreground to the chat palette color on the first paint, then only records
 * that it did, so later paints change nothing.
 */
package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.chatGPT.ChatPalette;

class ForegroundPaintListener
implements PaintListener {

	private boolean foregroundSet;
	final Text textField;
	final QueryResultPanel owner;
	
	ForegroundPaintListener(QueryResultPanel owner, Text textField) {
		this.owner = owner;
		this.textField = textField;
		foregroundSet = false;
	}
	
	public void paintControl(PaintEvent e) {		
		if(!foregroundSet) {
			textField.setForeground(ChatPalette.TEXT_FOREGROUND);
			foregroundSet = true;
		}
	}
}
