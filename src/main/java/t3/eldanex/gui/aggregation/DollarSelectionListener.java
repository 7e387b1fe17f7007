/*
 * When the last entry of the operator combo is chosen, replaces the combo text with "$" and puts
 * the caret just after it, at position 1, so an operator name can be typed; other selections are
 * left alone.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;

class DollarSelectionListener extends SelectionAdapter {
    final StageEditor owner;

    DollarSelectionListener( StageEditor owner ) {
        super();
        this.owner = owner;
    }

    @Override
    public void widgetSelected( SelectionEvent e ) {
        if (owner.operatorCombo.getSelectionIndex() == owner.operatorCombo.getItemCount()-1) {
            owner.operatorCombo.setText("$");
            owner.operatorCombo.setSelection(new Point( owner.operatorCombo.getText()
                .length(), owner.operatorCombo.getText().length() ));
        }
    }
}
