package t3.sqlnosql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import t3.sqlnosql.model.Store;
import t3.utils.document.FieldType;
import t3.utils.lineage.ChildMap;
import t3.utils.lineage.FieldLeaf;
import t3.utils.lineage.FieldRef;
import t3.utils.lineage.JsonHelper;
import t3.utils.lineage.LineageCache;
import t3.utils.lineage.LineageTree;
import t3.utils.lineage.NameMapping;
import t3.utils.lineage.ParseResult;

/**
 * Needs the PostgreSQL scratch database that .ci/run starts on loopback.
 */
class SqlCatalogLineageTest {
    static final String URL = "jdbc:postgresql://127.0.0.1:5432/eldanex_test";

    @Test
    void twoRelatedTablesGiveTwoCollectionLineages() throws Exception {
        Store store;
        try (Connection connection = DriverManager.getConnection(URL, "eldanex", "eldanex")) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("DROP TABLE IF EXISTS orders, customers");
                statement.execute("CREATE TABLE customers (id integer PRIMARY KEY, name text)");
                statement.execute("CREATE TABLE orders (id bigint PRIMARY KEY, customer_id integer REFERENCES customers(id), total numeric)");
            }
            store = CatalogReader.read(connection, "source-1");
        }

        JsonHelper context = new JsonHelper(store, Collections.singleton(store.getGuid()), store.getName());
        Map<String,ParseResult> results = context.parseCollections(SchemaMapper.toCollectionSchemas(store)).stream()
                .collect(Collectors.toMap(ParseResult::getCollection, Function.identity()));

        LineageTree customers = results.get("customers").getTree();
        assertEquals("eldanex_test", results.get("customers").getDatabase());
        assertEquals("customers", customers.getRootDataset().getName());
        assertEquals(List.of("id", "name"), List.copyOf(customers.getRootMap().keys()));
        assertEquals("customers.name", sourceOf(customers.getRootMap(), "name"));

        LineageTree orders = results.get("orders").getTree();
        ChildMap fields = orders.getRootMap();
        assertEquals(List.of("id", "customer_id", "total", "customer"), List.copyOf(fields.keys()));
        assertEquals("orders.customer_id", sourceOf(fields, "customer_id"));
        assertEquals(FieldType.NUMBER_DECIMAL, ((FieldLeaf) fields.get("total")).getType());

        // the embedded customer names the foreign key that links it to the order
        FieldRef link = orders.getRoot().getSource().getFields().get(0);
        assertEquals("orders", link.getParentName());
        assertEquals(List.of(new NameMapping("customer_id", "id")), link.getMappings());
        assertEquals(link.getDataset().getName() + ".name", sourceOf((ChildMap) fields.get("customer"), "name"));

        LineageCache cache = new LineageCache(store);
        assertEquals(List.of("public.orders", "public.customers"), cache.namesOf(orders.getRootDataset()));
    }

    private static String sourceOf(ChildMap map, String field) {
        FieldLeaf leaf = (FieldLeaf) map.get(field);
        return leaf.getSource().getDatasetName() + "." + leaf.getSource().getAttrName();
    }
}
