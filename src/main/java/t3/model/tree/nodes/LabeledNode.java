package t3.model.tree.nodes;

/**
 * A tree node whose label is its name.
 */
public interface LabeledNode extends Nameable {
}
