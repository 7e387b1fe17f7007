package t3.utils.document;

import java.util.function.Supplier;

import org.eclipse.swt.graphics.Color;

/**
 * Gives the colour of a node's row. Attached to a node, it is found for the node's descendants too
 * through FieldNode.findInheritedAttachment.
 */
@FunctionalInterface
public interface ColorProvider extends Supplier<Color> {
}
