package t3.utils.components;

/**
 * A component that a {@link ComponentFactory} builds.
 */
public interface ComponentComposite {
}
