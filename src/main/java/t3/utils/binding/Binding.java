package t3.utils.binding;

/**
 * The side of a compared document pair that a node or an action belongs to.
 */
public enum Binding {
    SOURCE,
    TARGET;

    public Binding getOppositeLocation() {
        return this == SOURCE ? TARGET : SOURCE;
    }
}
