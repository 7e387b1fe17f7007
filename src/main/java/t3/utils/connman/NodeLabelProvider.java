package t3.utils.connman;

import java.util.function.Function;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * The base label provider of the connection tree's nodes: the text comes from the name function.
 * Images and tooltips are the subclasses' business.
 */
class NodeLabelProvider extends ColumnLabelProvider {

    final Function nameFn;

    NodeLabelProvider(TreeContext context, Function nameFn) {
        this.nameFn = nameFn;
    }

    @Override
    public String getText(Object element) {
        return (String) nameFn.apply(element);
    }
}
