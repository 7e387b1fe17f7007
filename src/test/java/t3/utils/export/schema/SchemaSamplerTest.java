/*
 * Runs SchemaSampler against an in-memory MongoDB server twice: first on an unconnected handle, to
 * see the error callback fire, then on two inserted documents. sample returns a future and reports
 * through two callbacks. One receives the resulting DocumentGroup tree, another value and a
 * document count; the other receives an error. Each field of the tree carries, under the
 * SchemaSampler class as attachment key, a map from type name to a number, which is 1.0 here for
 * each type seen once.
 */
package t3.utils.export.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.model.ConnectionDefinition;
import t3.utils.document.DocumentGroup;
import t3.utils.sample.model.plan.ScanPlan;

class SchemaSamplerTest {

    /** The newest documents of a collection give its fields, nested ones too, with the types seen. */
    @Test
    void samplesFieldsAndTypes() throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        int port = server.bind().getPort();
        // The handle uses a random id and points at the loopback address and the bound port.
        ConnectionHandle connection = new ConnectionHandle(ConnectionDefinition.load(new StringReader(
                "[{\"id\": \"" + java.util.UUID.randomUUID() + "\", \"name\": \"T\", \"host\": \"127.0.0.1\", \"port\": " + port + "}]")).get(0));
        try {
            AtomicReference<Object> error = new AtomicReference<>();
            // Before connecting the driver has no client: the scan fails and says so.
            new SchemaSampler().sample(new ScanPlan(connection, "shop", "orders", 10), (r, p, c) -> {}, error::set)
                    .exceptionally(e -> null).get();
            assertNotNull(error.get());
            connection.connect();
            connection.getDatabase("shop").getCollection("orders").insertMany(List.of(
                    new Document("item", "lamp").append("total", 120).append("address", new Document("city", "Oslo")),
                    new Document("item", "pen").append("total", 3.5)));
            AtomicReference<DocumentGroup> root = new AtomicReference<>();
            // A one-element array lets the callback lambda store the count.
            long[] count = {0};
            new SchemaSampler().sample(new ScanPlan(connection, "shop", "orders", 10), (r, p, c) -> {
                root.set((DocumentGroup) r);
                count[0] = c;
            }, error::set).get();
            assertEquals(2, count[0]);
            // total is 120 in one document and 3.5 in the other, so both Integer and Double are
            // recorded, each with 1.0.
            assertEquals(Map.of("Integer", 1.0, "Double", 1.0), root.get().getChild("total").getAttachment(SchemaSampler.class).get());
            assertEquals(Map.of("DOCUMENT", 1.0), root.get().getChild("address").getAttachment(SchemaSampler.class).get());
            // The nested address document becomes a DocumentGroup with its own city child.
            assertNotNull(((DocumentGroup) root.get().getChild("address")).getChild("city"));
        } finally {
            // Runs in finally, so the handle is closed and the server stopped even when an
            // assertion fails.
            connection.close();
            server.shutdownNow();
        }
    }
}
