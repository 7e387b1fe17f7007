package t3.utils.components;

import java.util.HashMap;
import java.util.Map;

import t3.utils.state.ComponentState;

/**
 * The saved state of one kind of component, which also builds that component again. Subclasses
 * name their type and are registered under it with the {@link t3.utils.state.StateRegistry}.
 */
public abstract class ComponentFactory extends HashMap<String, Object> implements ComponentState {

    protected ComponentFactory() {
    }

    protected ComponentFactory(Map attrs) {
        super(attrs);
    }

    public abstract int getKind();

    @Override
    public abstract String getType();

    public abstract ComponentComposite createComposite(ComponentPage page);
}
