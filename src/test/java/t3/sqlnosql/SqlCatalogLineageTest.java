/*
 * Reads the catalog of two related tables from PostgreSQL and checks the collection lineages built
 * from it. customers maps column for column, and orders keeps its columns and also embeds the
 * customer linked by its foreign key. A second test opens the migration task from the global
 * toolbar, fills in the connection fields, and waits for the catalog tree to list both tables. The
 * tables are dropped and recreated once before all tests, so every run starts from the same
 * schema.
 */
package t3.sqlnosql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.AppContext;

import t3.sqlnosql.model.Store;
import t3.utils.SettingsPaths;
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
 * The migration task against the PostgreSQL scratch database that .ci/run starts on loopback.
 */
class SqlCatalogLineageTest {
    static final String URL = "jdbc:postgresql://127.0.0.1:5432/eldanex_test";

    @BeforeAll
    static void createTables() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "eldanex", "eldanex");
             Statement statement = connection.createStatement()) {
            // Dropping both tables in one statement lets PostgreSQL remove the foreign key from
            // orders along with customers, whatever order they are listed in.
            statement.execute("DROP TABLE IF EXISTS orders, customers");
            statement.execute("CREATE TABLE customers (id integer PRIMARY KEY, name text)");
            // customer_id references customers.id, the link the lineage turns into an embedded
            // customer. total is numeric, which maps to a decimal field type.
            statement.execute("CREATE TABLE orders (id bigint PRIMARY KEY, customer_id integer REFERENCES customers(id), total numeric)");
        }
    }

    @Test
    void twoRelatedTablesGiveTwoCollectionLineages() throws Exception {
        Store store;
        try (Connection connection = DriverManager.getConnection(URL, "eldanex", "eldanex")) {
            store = CatalogReader.read(connection, "source-1");
        }

        JsonHelper context = new JsonHelper(store, Collections.singleton(store.getGuid()), store.getName());
        // Results are keyed by collection name so each table's lineage can be looked up directly.
        Map<String,ParseResult> results = context.parseCollections(SchemaMapper.toCollectionSchemas(store)).stream()
                .collect(Collectors.toMap(ParseResult::getCollection, Function.identity()));

        LineageTree customers = results.get("customers").getTree();
        assertEquals("eldanex_test", results.get("customers").getDatabase());
        assertEquals("customers", customers.getRootDataset().getName());
        // Root fields come in column order.
        assertEquals(List.of("id", "name"), List.copyOf(customers.getRootMap().keys()));
        assertEquals("customers.name", sourceOf(customers.getRootMap(), "name"));

        LineageTree orders = results.get("orders").getTree();
        ChildMap fields = orders.getRootMap();
        // The embedded customer comes after orders' own columns under the name "customer".
        assertEquals(List.of("id", "customer_id", "total", "customer"), List.copyOf(fields.keys()));
        assertEquals("orders.customer_id", sourceOf(fields, "customer_id"));
        assertEquals(FieldType.NUMBER_DECIMAL, ((FieldLeaf) fields.get("total")).getType());

        // the embedded customer names the foreign key that links it to the order
        FieldRef link = orders.getRoot().getSource().getFields().get(0);
        assertEquals("orders", link.getParentName());
        assertEquals(List.of(new NameMapping("customer_id", "id")), link.getMappings());
        // The embedded customer's name comes from the linked dataset, not from orders.
        assertEquals(link.getDataset().getName() + ".name", sourceOf((ChildMap) fields.get("customer"), "name"));

        LineageCache cache = new LineageCache(store);
        // The cache gives schema-qualified names, the root dataset's table first and then the
        // linked table.
        assertEquals(List.of("public.orders", "public.customers"), cache.namesOf(orders.getRootDataset()));
    }

    /**
     * Formats a leaf's source as dataset.attribute. It throws ClassCastException if the field is
     * an embedded map rather than a leaf.
     */
    private static String sourceOf(ChildMap map, String field) {
        FieldLeaf leaf = (FieldLeaf) map.get(field);
        return leaf.getSource().getDatasetName() + "." + leaf.getSource().getAttrName();
    }

    @Test
    void globalToolbarIconOpensTheMigrationTask(@TempDir Path home) {
        System.setProperty(SettingsPaths.HOME_PROPERTY, home.toString());
        Display display = Display.getDefault();
        AppContext app = new AppContext(display);
        try {
            // Searches every toolbar under the shell for the item with this exact label.
            ToolItem icon = controls(AppContext.getShell(), ToolBar.class).stream().flatMap(bar -> Arrays.stream(bar.getItems()))
                    .filter(item -> item.getText().equals("SQL → MongoDB")).findFirst().orElseThrow();
            icon.notifyListeners(SWT.Selection, new Event());

            Control tab = app.getEditorArea().getActiveTab().getControl();
            // The connection combo is already filled with the local PostgreSQL entry.
            assertEquals("Local PostgreSQL (localhost:5432) - PostgreSQL", controls(tab, Combo.class).get(0).getText());
            List<Text> texts = controls(tab, Text.class);
            // Fills the first three text fields in tree order, the first with the database name
            // and the other two with the same value.
            for (int i = 0; i < 3; i++)
                texts.get(i).setText(i == 0 ? "eldanex_test" : "eldanex");
            Button read = controls(tab, Button.class).stream().filter(b -> b.getText().equals("Read Catalog")).findFirst().orElseThrow();
            read.notifyListeners(SWT.Selection, new Event());

            Tree tree = controls(tab, Tree.class).get(0);
            // The tree fills only while events are dispatched, so the display is pumped for up to
            // ten seconds. display.sleep blocks until the next event arrives. On timeout the
            // assertion below prints whatever items were found.
            long end = System.currentTimeMillis() + 10000;
            while (tree.getItemCount() == 0 && System.currentTimeMillis() < end)
                if (!display.readAndDispatch())
                    display.sleep();
            List<String> collections = Arrays.stream(tree.getItems()).map(TreeItem::getText).toList();
            // containsAll tolerates other tables in the database.
            assertTrue(collections.containsAll(List.of("eldanex_test.customers", "eldanex_test.orders")), collections.toString());
        }
        finally {
            AppContext.getShell().dispose();
            System.clearProperty(SettingsPaths.HOME_PROPERTY);
        }
    }

    /**
     * Depth-first search that collects the control and its descendants of the given type in tree
     * order, so get(0) is the first such control found.
     */
    private static <T> List<T> controls(Control control, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(control))
            found.add(type.cast(control));
        if (control instanceof Composite)
            for (Control child : ((Composite) control).getChildren())
                found.addAll(controls(child, type));
        return found;
    }
}
