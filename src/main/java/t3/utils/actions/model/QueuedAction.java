package t3.utils.actions.model;

/**
 * A unit of UI work that waits on the {@link t3.utils.actions.ActionQueue} until the queue is
 * processed.
 */
@FunctionalInterface
public interface QueuedAction {

    void run();
}
