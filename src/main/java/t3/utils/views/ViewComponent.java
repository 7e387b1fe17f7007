package t3.utils.views;

/**
 * The content a {@link ViewDescriptor} builds in its container.
 */
public interface ViewComponent {
}
