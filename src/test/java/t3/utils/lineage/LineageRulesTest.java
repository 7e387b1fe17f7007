/*
 * Tests the lineage code: JsonHelper parses collection schemas against a Store catalogue into
 * LineageTree objects. The tests then check placeholder sources, reported name issues, pruning,
 * renaming, the map round trip, tree equality and LineageCache's memory of a failed lookup. Each
 * test builds its own Store, so no state is shared between tests.
 */
package t3.utils.lineage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import t3.sqlnosql.LookupException;
import t3.sqlnosql.SchemaMapper;
import t3.sqlnosql.model.Attribute;
import t3.sqlnosql.model.Entity;
import t3.sqlnosql.model.Relation;
import t3.sqlnosql.model.Store;

class LineageRulesTest {

    @Test
    void unmatchedSourcesGivePlaceholdersAndBadNamesAreReported() {
        Store store = new Store("guid", "db");
        store.addEntity("public", "t").getAttributes().add(new Attribute("col", Types.VARCHAR));
        // the source names a table of the catalog, but through a GUID the context does not know
        JsonObject schema = JsonParser.parseString("{databaseName: 'my db', collectionName: 'bad$coll', properties: ["
                + "{name: '$x', type: 'string', sources: [{lineageSourceGUID: 'other', lineageSourceContainerBusName: 'public',"
                + " lineageSrcEntityBusName: 't', lineageSourceAttrBusName: 'col'}]},"
                + "{name: 'a.b', type: 'document', properties: [{name: 'c', type: 'boolean'}]}]}").getAsJsonObject();

        // Only "guid" is a known source GUID, so the source with GUID 'other' is not matched to
        // table t even though its other names match it, and placeholders are expected instead.
        JsonHelper context = new JsonHelper(store, Set.of("guid"), "db");
        LineageTree tree = context.parseCollections(List.of(schema)).get(0).getTree();

        assertInstanceOf(PlaceholderDataset.class, tree.getRootDataset());
        // Placeholders are numbered in the order the test expects: placeholder0 backs $x and
        // placeholder1 backs c of the embedded document a.b, and each source keeps the field's own
        // name.
        assertEquals(new SourceAttribute("placeholder0", "$x"), ((FieldLeaf) tree.getRootMap().get("$x")).getSource());
        assertEquals(new SourceAttribute("placeholder1", "c"),
                ((FieldLeaf) ((ChildMap) tree.getRootMap().get("a.b")).get("c")).getSource());
        // Four issues are expected, and the schema holds four names with a space, '$' or '.': 'my
        // db', 'bad$coll', '$x' and 'a.b'.
        assertEquals(4, context.getNameIssues().size(), context.getNameIssues().toString());
    }

    @Test
    void pruneRenameSaveAndCompare() {
        LineageTree flights = flightsTree();
        // both embedded airports resolve their fields to the first airports dataset
        assertEquals(Set.of("airports_3"), names(flights.prunableDatasets()));
        // Before pruning there are three datasets: flights plus one airports dataset for each
        // foreign key.
        assertEquals(3, flights.listAllDatasets().size());

        flights.pruneUnused();
        assertEquals(List.of("flights", "airports_2"), flights.listAllDatasets().stream().map(Dataset::getName).toList());
        assertTrue(!flights.hasPrunable());

        // A rename must reach the root dataset's name, the parent name of the root source's fields
        // and each field leaf's dataset name, and the test checks all three.
        flights.renameDataset("flights", "trips");
        assertEquals("trips", flights.getRootDataset().getName());
        assertEquals("trips", flights.getRoot().getSource().getFields().get(0).getParentName());
        assertEquals("trips", ((FieldLeaf) flights.getRootMap().get("origin_id")).getSource().getDatasetName());

        // The toMap/fromMap round trip gives an equal tree, and renaming a dataset or detaching
        // the root then makes a copy unequal.
        LineageTree copy = LineageTree.fromMap(flights.toMap());
        assertEquals(flights, copy);
        copy.renameDataset("airports_2", "ports");
        assertNotEquals(flights, copy);

        LineageTree detached = LineageTree.fromMap(flights.toMap());
        detached.getRoot().detach();
        assertNotEquals(flights, detached);
    }

    @Test
    void pruneRemovesAnArrayNothingUses() {
        JsonObject schema = JsonParser.parseString("{collectionName: 'c', properties: ["
                + "{name: 'tags', type: 'array', properties: []}, {name: 'x', type: 'string'}]}").getAsJsonObject();
        // The array 'tags' has no properties, so none of it is used and pruning removes it.
        LineageTree tree = new JsonHelper(new Store("guid", "db"), Set.of(), "db").parseCollections(List.of(schema)).get(0).getTree();

        tree.pruneUnused();
        assertEquals(Set.of("x"), tree.getRootMap().keys());
    }

    @Test
    void cacheRemembersAFailedLookup() {
        Store store = new Store("guid", "db");
        LineageCache cache = new LineageCache(store);
        LookupException first = assertThrows(LookupException.class, () -> cache.lineageByName("missing"));

        // The entity is added only after the failure, yet the second lookup rethrows the same
        // exception object, so a failed name is not looked up again.
        store.addEntity("public", "missing");
        assertTrue(cache.isNameFailed("missing"));
        assertSame(first, assertThrows(LookupException.class, () -> cache.lineageByName("missing")));
    }

    private static LineageTree flightsTree() {
        Store store = new Store("guid", "db");
        Entity airports = store.addEntity("public", "airports");
        airports.getAttributes().add(new Attribute("id", Types.INTEGER));
        airports.getAttributes().add(new Attribute("code", Types.VARCHAR));
        Entity flights = store.addEntity("public", "flights");
        for (String column : List.of("id", "origin_id", "destination_id"))
            flights.getAttributes().add(new Attribute(column, Types.INTEGER));
        store.addRelation(new Relation("origin_fk", flights, "origin_id", airports, "id"));
        store.addRelation(new Relation("destination_fk", flights, "destination_id", airports, "id"));

        // get(1) depends on the order in which SchemaMapper returns the schemas, and the test
        // expects that tree to be rooted at flights.
        List<ParseResult> results = new JsonHelper(store, Set.of("guid"), "db")
                .parseCollections(SchemaMapper.toCollectionSchemas(store));
        return results.get(1).getTree();
    }

    private static Set<String> names(Set<Dataset> datasets) {
        return datasets.stream().map(Dataset::getName).collect(Collectors.toSet());
    }
}
