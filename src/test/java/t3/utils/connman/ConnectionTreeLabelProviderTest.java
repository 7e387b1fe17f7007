/*
 * Checks how the connection tree's label provider turns nodes into text, icons and tooltips.
 * Connection, group, database and collection nodes are built directly from definitions parsed out
 * of a JSON snippet, and only the settings object varies between tests. Icons are compared by
 * identity with the images that SliderDotImages and ImageUtils return. The assertions therefore
 * also require those helpers to give back the same image for the same request.
 */
package t3.utils.connman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.StringReader;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import t3.eldanex.gui.prefs.ConnectionSettings;
import t3.model.tree.nodes.ConnectionNode;
import t3.model.tree.nodes.LockableConnectionNode;
import t3.model.tree.nodes.SqlConnectionNode;
import t3.utils.connman.model.ConnectionDefinition;
import t3.utils.gui.ImageUtils;
import t3.utils.gui.icons.SliderDotImages;
import t3.utils.gui.icons.SliderDotState;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.DatabaseNode;

class ConnectionTreeLabelProviderTest {

    /**
     * Each test instance gets its own provider over a fresh TreeContext.
     */
    final ConnectionTreeLabelProvider provider = new ConnectionTreeLabelProvider(new TreeContext());

    @BeforeAll
    static void display() {
        // The default Display is created before any test so that SWT images can be built on this
        // thread.
        Display.getDefault();
    }

    /**
     * Every definition shares the same id, the name "Sales" and the host db1:27018; only the
     * settings JSON passed in differs.
     */
    static ConnectionDefinition definition(String settings) {
        String json = "[{\"id\": \"6db4c2e6-04fe-4f81-a203-b89f6c67d2a3\", \"name\": \"Sales\", \"host\": \"db1\","
                + " \"port\": 27018, \"settings\": " + settings + "}]";
        return ConnectionDefinition.load(new StringReader(json)).get(0);
    }

    @Test
    void textIsTheNodeName() {
        ConnectionNode connection = new LockableConnectionNode(definition("{}"));
        CollectionNode collection = new CollectionNode(new DatabaseNode(connection, "shop"), "orders");

        assertEquals("Sales", provider.getText(connection));
        assertEquals("orders", provider.getText(collection));
        // Anything that is not a tree node gets empty text rather than null.
        assertEquals("", provider.getText("not a node"));
    }

    @Test
    void iconFollowsTheKindOfNode() {
        ConnectionNode plain = new LockableConnectionNode(definition("{}"));
        // The read-only lock is a licensed feature, so the free edition shows the plain icon.
        ConnectionNode readOnly = new LockableConnectionNode(definition("{\"readOnly\": true}"));
        ConnectionNode sql = new SqlConnectionNode(definition("{\"serverType\": \"POSTGRESQL\", \"readOnly\": true}"));
        // Built with no definition and true as the last argument, this node gets the group icon
        // here and no tooltip in the last test.
        ConnectionNode group = new ConnectionNode("Production", null, new ConnectionSettings(), true);

        assertSame(SliderDotImages.getImage(SliderDotState.OpenConnectionsTreeConnection), provider.getImage(plain));
        assertSame(SliderDotImages.getImage(SliderDotState.OpenConnectionsTreeConnection), provider.getImage(readOnly));
        // The SQL node keeps the SQL icon even though its settings also set readOnly.
        assertSame(SliderDotImages.getImage(SliderDotState.OpenConnectionsTreeSQLConnection), provider.getImage(sql));
        assertSame(SliderDotImages.getImage(SliderDotState.ConnectionManagerTreeGroup), provider.getImage(group));
        assertSame(SliderDotImages.getImage(SliderDotState.OpenConnectionsTreeDatabase),
                provider.getImage(new DatabaseNode(plain, "shop")));
    }

    @Test
    void colouredConnectionGetsTheDotOverItsSwatch() {
        ConnectionNode green = new LockableConnectionNode(definition("{\"colorName\": \"Green\"}"));

        // A colour name replaces the plain icon with a new image: the plain dot drawn over a 20 by
        // 16 swatch of that colour, hence the width of 20. The assertSame shows that the combined
        // image is reused for the same inputs.
        assertNotSame(SliderDotImages.getImage(SliderDotState.OpenConnectionsTreeConnection), provider.getImage(green));
        assertSame(ImageUtils.overlay(ImageUtils.createColorImage(ConnectionColor.GREEN.toSwtColor(), 20, 16),
                SliderDotImages.getImage(SliderDotState.OpenConnectionsTreeConnection)), provider.getImage(green));
        assertEquals(20, provider.getImage(green).getBounds().width);
    }

    @Test
    void onlyConnectionsGetTheConnectionTooltip() {
        ConnectionNode connection = new SqlConnectionNode(definition("{\"serverType\": \"POSTGRESQL\"}"));
        ConnectionNode group = new ConnectionNode("Production", null, new ConnectionSettings(), true);

        // The tooltip has three lines: the name, host:port, and the server type's display name.
        assertEquals("Sales\ndb1:27018\nPostgreSQL", provider.getToolTipText(connection));
        // Groups and database nodes get no tooltip.
        assertNull(provider.getToolTipText(group));
        assertNull(provider.getToolTipText(new DatabaseNode(connection, "shop")));
    }
}
