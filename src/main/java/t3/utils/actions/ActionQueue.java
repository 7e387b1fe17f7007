package t3.utils.actions;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.pmw.tinylog.Logger;

import t3.utils.actions.model.QueuedAction;

/**
 * The program's one queue of UI actions. Actions are run in the order they were queued, when the
 * queue is processed; one that fails is logged and the rest still run.
 */
public final class ActionQueue {

    private static final ActionQueue instance = new ActionQueue();

    private final Queue<QueuedAction> actions = new ConcurrentLinkedQueue<>();

    private ActionQueue() {
    }

    public static ActionQueue getInstance() {
        return instance;
    }

    public void enqueue(QueuedAction action) {
        actions.add(action);
    }

    /**
     * Runs the queued actions, including any they queue themselves, until the queue is empty.
     */
    public void processQueue() {
        QueuedAction action;
        while ((action = actions.poll()) != null) {
            try {
                action.run();
            } catch (RuntimeException e) {
                Logger.error(e, "Queued action failed");
            }
        }
    }
}
