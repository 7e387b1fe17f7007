package t3.utils.components;

import t3.utils.state.StateArgs;

/**
 * The arguments a {@link ComponentFactory} builds its component with.
 */
public class ComponentPage extends StateArgs {

    public ComponentPage(StateArgs args) {
        super(args);
    }
}
