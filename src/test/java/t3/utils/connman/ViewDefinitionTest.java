/*
 * Creates a MongoDB view through ViewDefinition and checks that the connection tree lists it under
 * its database, after the plain collection, as a ViewNode whose definition matches the one
 * created. The server runs on ViewsMemoryBackend from the test stubs and is shut down in finally.
 */
package t3.utils.connman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import de.bwaldvogel.mongo.MongoServer;
import stubs.ViewsMemoryBackend;
import t3.model.tree.nodes.LockableConnectionNode;
import t3.utils.connman.model.ConnectionDefinition;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.DatabaseNode;

class ViewDefinitionTest {

    @Test
    void createdViewIsListedUnderItsDatabaseAndReadsBack() throws Exception {
        MongoServer server = new MongoServer(new ViewsMemoryBackend());
        int port = server.bind().getPort();
        try {
            ConnectionDefinition definition = ConnectionDefinition.load(new StringReader(
                    "[{\"id\": \"6db4c2e6-04fe-4f81-a203-b89f6c67d2a3\", \"name\": \"Test\", \"host\": \"127.0.0.1\", \"port\": " + port + "}]")).get(0);
            ConnectionManager manager = new ConnectionManager(List.of(definition));
            ConnectionHandle handle = manager.open(definition);
            // Inserting a document creates the orders collection that the view reads from.
            handle.getDatabase("shop").getCollection("orders").insertOne(new Document("status", "open"));

            ViewDefinition view = new ViewDefinition();
            view.name = "openOrders";
            view.viewOn = "orders";
            view.pipeline = List.of(new Document("$match", new Document("status", "open")));
            handle.getDatabase("shop").runCommand(view.toDocument());

            // The tree nodes are new objects built for the same definition; children are looked up
            // through manager.getRegistry().
            Object[] children = new ConnectionTreeContentProvider(new TreeContext(), manager.getRegistry())
                    .getChildren(new DatabaseNode(new LockableConnectionNode(definition), "shop"));
            // There are two children: the collection first, as a CollectionNode, then the view, as
            // a ViewNode.
            assertEquals(2, children.length);
            assertEquals("orders", ((CollectionNode) children[0]).getName());
            ViewDefinition listed = assertInstanceOf(ViewNode.class, children[1]).getDefinition();
            assertEquals("openOrders", listed.name);
            assertEquals("orders", listed.viewOn);
            assertEquals(view.pipeline, listed.pipeline);
            // A view created without options reads back with an empty options map.
            assertEquals(Map.of(), listed.options);
            // Read back, it makes the same create command again.
            assertEquals(view.toDocument(), listed.toDocument());
        } finally {
            server.shutdownNow();
        }
    }
}
