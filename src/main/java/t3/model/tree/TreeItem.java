package t3.model.tree;

/**
 * What a node of a tree stands for, such as a saved connection.
 */
public interface TreeItem {
}
