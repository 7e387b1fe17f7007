/*
 * Renders one column of a DiffItem table. The item's value for the rule's fieldName is formatted
 * by the owning FieldModel's formatter, then web-escaped; non-DiffItem elements show empty text.
 */
package app.diff.view;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.diff.match.DiffItem;
import app.diff.match.FieldMatchRule;
import t3.utils.text.DefaultEscaping;

class EscapedFieldLabelProvider extends ColumnLabelProvider {

    final FieldModel provider;
    final FieldMatchRule column;

    EscapedFieldLabelProvider(final FieldModel provider, FieldMatchRule column) {
        this.provider = provider;
        this.column = column;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof DiffItem) {
            DiffItem item = (DiffItem) element;
            // Escaping runs after formatting, so characters the formatter produces are escaped
            // too.
            return DefaultEscaping.WEB.escape(provider.formatter.format(item.getFieldValue(column.fieldName)));
        }
        return "";
    }
}
