/*
 * Shows, in a column, how many child items each DiffItem row has; any other element gets an empty
 * string.
 */
package app.diff.view;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.diff.match.DiffItem;

class ChildCountLabelProvider extends ColumnLabelProvider {

    final FieldModel owner;

    ChildCountLabelProvider(final FieldModel owner) {
        this.owner = owner;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof DiffItem) {
            return "" + ((DiffItem) element).getChildItems().size();
        }
        return "";
    }

}
