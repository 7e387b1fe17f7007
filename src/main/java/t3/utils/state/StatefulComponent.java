package t3.utils.state;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

import t3.utils.components.ComponentComposite;
import t3.utils.components.ComponentFactory;
import t3.utils.components.ComponentPage;

/**
 * A component whose state the {@link StateRegistry} keeps under its component key, so the next
 * run can rebuild it.
 */
public interface StatefulComponent extends ComponentComposite {

    boolean canTakeFocus();

    String getComponentKey();

    ComponentState getLaunchSettings();

    /**
     * Rebuilds a component of the class from its saved state; null when there is no state or it
     * rebuilds something else. A rebuilt component is registered again, so its changes are saved.
     */
    static Object restore(Class<?> type, ComponentState state, StateArgs args) {
        if (!(state instanceof ComponentFactory factory)) return null;
        ComponentComposite component = factory.createComposite(args instanceof ComponentPage page ? page : new ComponentPage(args));
        if (!type.isInstance(component)) return null;
        if (component instanceof StatefulComponent stateful) stateful.registerState();
        return component;
    }

    /**
     * From now on the component's changes are saved under its key.
     */
    default void registerState() {
        StateRegistry.getInstance().register(this);
        persistState();
    }

    /**
     * Saves the current state. Does nothing before {@link #registerState()}, so a component still
     * being built or restored does not overwrite what was saved.
     */
    default void persistState() {
        StateRegistry registry = StateRegistry.getInstance();
        if (registry.isRegistered(this)) {
            registry.putState(getComponentKey(), getLaunchSettings());
        }
    }

    /**
     * Runs the task after the current restore has finished: later, on the UI thread, unless the
     * component is gone by then.
     */
    default void runAfterRestore(Runnable task) {
        Display.getDefault().asyncExec(() -> {
            if (!(this instanceof Widget widget && widget.isDisposed())) task.run();
        });
    }
}
