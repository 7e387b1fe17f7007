package t3.utils.swt.context;

import t3.utils.tree.CollectionNode;

/**
 * What is selected in the connection tree when a tab is opened: a collection, or null.
 */
public record SelectionContext(CollectionNode collection) {
}
