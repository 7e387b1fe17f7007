/*
 * Supplies the labels, tooltips and icons for a tree of connection nodes. Tooltips for nodes
 * backed by a Connection come from the shared context's tooltip source. Icon nodes show their own
 * icon. Connection nodes get a color swatch taken from their settings, overlaid with a dot image
 * for a group, a read-only lock, an SQL connection or a plain connection. Other elements fall back
 * to NodeLabelProvider for tooltips and images.
 */
package t3.utils.connman;

import java.util.function.Function;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

import t3.model.Connection;
import t3.model.tree.TreeItem;
import t3.model.tree.nodes.ConnectionNode;
import t3.model.tree.nodes.IconNode;
import t3.model.tree.nodes.LabeledNode;
import t3.model.tree.nodes.LockableConnectionNode;
import t3.model.tree.nodes.Nameable;
import t3.model.tree.nodes.SqlConnectionNode;
import t3.utils.Feature;
import t3.utils.Features;
import t3.utils.gui.ImageUtils;
import t3.utils.gui.icons.SliderDotImages;
import t3.utils.gui.icons.SliderDotState;

class ConnectionTreeLabelProvider extends NodeLabelProvider {

    final TreeContext context;

    public ConnectionTreeLabelProvider(TreeContext context) {
        // The cast fixes the method reference to the ConnectionNode typing the superclass expects,
        // so names come from Nameable.getName.
        super(context, (Function<ConnectionNode, String>) Nameable::getName);
        this.context = context;
    }

    @Override
    public String getToolTipText(Object element) {
        if (!(element instanceof ConnectionNode)) {
            return super.getToolTipText(element);
        }

        ConnectionNode item = (ConnectionNode) element;
        TreeItem target = item.getTreeItem();

        // A tree item that is not a Connection, including a null one, yields null here and sends
        // the tooltip to the superclass.
        Connection conn = target instanceof Connection
                ? (Connection) target
                : null;

        if (conn == null) {
            return super.getToolTipText(element);
        }

        return context.tooltips.getTooltip(conn);
    }

    @Override
    public Image getImage(Object element) {
        // IconNode is tested first, so a node that is also a ConnectionNode shows its own icon
        // rather than a built connection image.
        if (element instanceof IconNode) {
            return SliderDotImages.getImage(((IconNode) element).getIcon());
        }

        if (element instanceof ConnectionNode) {
            return createConnectionImage((ConnectionNode) element);
        }

        return super.getImage(element);
    }

    private static Image createConnectionImage(ConnectionNode item) {
        Color color = ConnectionColor.fromName(item.getSettings().getColorName()).toSwtColor();
        Image base = null;
        // When the color name maps to no SWT color, base stays null and is handed to overlay
        // unchanged.
        if (color != null) {
            base = ImageUtils.createColorImage(color, 20, 16);
        }

        // Checks run in priority order: group beats read-only lock, and the lock beats the SQL or
        // plain connection dot.
        if (item.isGroup()) {
            return ImageUtils.overlay(base, SliderDotImages.getImage(SliderDotState.ConnectionManagerTreeGroup));
        }

        if (isReadOnlyLocked(item)) {
            return ImageUtils.overlay(base, SliderDotImages.getImage(SliderDotState.OpenConnectionsTreeConnectionLock));
        }

        // otherwise it's a conventional connection
        return ImageUtils.overlay(base, item instanceof SqlConnectionNode
                ? SliderDotImages.getImage(SliderDotState.OpenConnectionsTreeSQLConnection)
                : SliderDotImages.getImage(SliderDotState.OpenConnectionsTreeConnection));
    }

    private static boolean isReadOnlyLocked(ConnectionNode item) {
        // All three must hold: the READ_ONLY_LOCK feature is on, the node is lockable, and its
        // settings are read-only.
        return Features.hasFeature(Feature.READ_ONLY_LOCK)
            && item instanceof LockableConnectionNode
            && item.getSettings().isReadOnly();
    }

    @Override
    public String getText(Object element) {
        // Non-labeled elements get an empty string; unlike the other methods, this does not defer
        // to the superclass.
        return (element instanceof LabeledNode) ? ((LabeledNode) element).getName() : "";
    }
}
