/*
 * Renders a ValueEntry's value as column text, showing a prompt in place of an empty value.
 */
package t3.utils.connman;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class ValueLabelProvider extends ColumnLabelProvider {

    final ValueTable model;

    ValueLabelProvider(ValueTable model) {
        this.model = model;
    }

    @Override
    public String getText(Object element) {
        if (!(element instanceof ValueEntry)) {
            return "";
        }
        ValueEntry entry = (ValueEntry) element;
        // For example, an entry whose value is "" displays "(enter a value)".
        return entry.value.isEmpty() ? "(enter a value)" : entry.value;
    }
}
