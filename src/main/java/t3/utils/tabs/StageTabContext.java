package t3.utils.tabs;

/**
 * The editor tab that hosts a {@link StageTab}.
 */
public interface StageTabContext extends TabContainer {
}
