package t3.model.tree.nodes;

import t3.utils.gui.icons.SliderDotState;

/**
 * A tree node that names its own icon.
 */
public interface IconNode {

    SliderDotState getIcon();
}
