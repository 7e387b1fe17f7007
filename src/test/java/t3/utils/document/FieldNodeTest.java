/*
 * Checks the document tree model: path resolution, leaves, attachments, text search, merge roots,
 * and conversion to a map and from legacy XML. Most tests share the small tree built by
 * document(): a DocumentNode holding an items array with one sub-document and a note field, with
 * an _id field inserted at the front.
 */
package t3.utils.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.apache.commons.math3.util.Pair;
import org.junit.jupiter.api.Test;

import com.thoughtworks.xstream.XStream;

class FieldNodeTest {

    /** { _id: 7, items: [ { name: "Blue Cup" } ], note: "x" } */
    private static DocumentNode document() {
        DocumentNode root = new DocumentNode("7", "_id");
        DiffArray items = new DiffArray("items");
        DiffDocument item = new DiffDocument("0");
        item.addChild(new FieldNode("name", FieldType.STRING, "Blue Cup"));
        items.addElement(item);
        root.addChild(items);
        root.addChild(new FieldNode("note", FieldType.STRING, "x"));
        // Inserting at position 0 puts _id ahead of items and note, which is why getLeaves lists
        // it first.
        root.insert(0, new FieldNode("_id", FieldType.NUMBER_INT, 7));
        return root;
    }

    @Test
    void pathsResolveAndLeaves() {
        DocumentNode root = document();
        // Paths are dot-separated names, and an array element is named by its index.
        FieldNode name = root.resolve("items.0.name");

        assertEquals("items.0.name", name.getQualifiedName());
        assertEquals(List.of("items", "0", "name"), name.getPathNames());
        // A "$." prefix resolves to the same node, and an index with no element gives null.
        assertSame(name, root.resolve("$.items.0.name"));
        assertEquals("Blue Cup", root.resolveValue("items.0.name"));
        assertNull(root.resolve("items.1"));
        assertTrue(root.resolve("_id").isInContainerPath());
        // getKey returns the _id field's value, the integer 7, not the string passed to the
        // constructor.
        assertEquals(7, root.getKey());
        assertEquals("x", root.getField("note"));
        // Leaves are the value fields in document order, without the array and sub-document that
        // contain them.
        assertEquals(List.of(root.resolve("_id"), name, root.resolve("note")), root.getLeaves());

        // a subtree built before it joins a document has no container yet
        DiffDocument top = new DiffDocument("a");
        DiffDocument middle = new DiffDocument("b");
        top.addChild(middle);
        middle.addChild(new FieldNode("c", FieldType.STRING, "x"));
        // getRoot climbs the parents of a tree that has not joined a document, so here it stops at
        // top.
        assertSame(top, top.resolve("b.c").getRoot());
    }

    @Test
    void attachmentsAreInheritedByExactClass() {
        DocumentNode root = document();
        FieldNode name = root.resolve("items.0.name");
        root.setAttachment(CharSequence.class, "root mark");

        // Lookup climbs to the ancestor holding the attachment but matches the exact class key, so
        // the CharSequence entry is not found when String is asked for.
        assertEquals("root mark", name.findInheritedAttachment(CharSequence.class).get());
        assertTrue(name.getAttachment(CharSequence.class).isEmpty());
        assertTrue(name.findInheritedAttachment(String.class).isEmpty());
        // The first call stores the supplied value; the second returns it without using the new
        // supplier's "again".
        assertEquals("made", name.getOrCreateAttachment(String.class, () -> "made"));
        assertEquals("made", name.getOrCreateAttachment(String.class, () -> "again"));
    }

    @Test
    void searchTextOfANode() {
        DocumentNode root = document();
        FieldNode name = root.resolve("items.0.name");

        assertTrue(name.containsText("blue", false));
        // The array's searchable text includes its element's field in JSON form.
        assertTrue(root.resolve("items").containsText("\"name\": \"Blue Cup\"", true));
        // Matches are start/end character pairs within "Blue Cup": "CUP" covers 5 to 8, and "[BC]"
        // gives B at 0 to 1 and C at 5 to 6.
        assertEquals(List.of(new Pair(5, 8)), name.matchingTexts("CUP", false));
        assertEquals(List.of(new Pair(0, 1), new Pair(5, 6)), name.findMatchRanges("[BC]", true));
    }

    @Test
    void mergeRootClimbsTheOneSidedRun() {
        DocumentNode root = document();
        FieldNode item = root.resolve("items.0");
        item.setMergeMode(DiffStatus.SOURCE_ONLY_SOURCE_SIDE);
        // Both the element and its name field are marked as one-sided, so the merge root of name
        // climbs to the element, the highest node of the run; note has no mode and gets null.
        root.resolve("items.0.name").setMergeMode(DiffStatus.SOURCE_ONLY_SOURCE_SIDE);

        assertSame(item, root.resolve("items.0.name").getMergeRoot());
        assertNull(root.resolve("note").getMergeRoot());
    }

    @Test
    void mapAndLegacyXmlReadBack() {
        FieldNode node = new FieldNode("n", FieldType.NUMBER_LONG, 5L);
        Map map = node.toMap();
        // A long is written with the type "Int64", and fromMap restores NUMBER_LONG with an equal
        // value.
        assertEquals("Int64", map.get("type"));
        FieldNode copy = FieldNode.fromMap(map);
        assertEquals(FieldType.NUMBER_LONG, copy.getType());
        assertTrue(copy.hasSameValue(node));

        XStream xstream = new XStream();
        // XStream deserializes only allowed types, so FieldNode is allowed before
        // registerConverters adds the converters for the legacy form.
        xstream.allowTypes(new Class[] {FieldNode.class});
        FieldNode.registerConverters(xstream);
        // Through the registered converters, the legacy element reads back as a node named old,
        // flagged, with the comment "seen".
        FieldNode legacy = (FieldNode) xstream.fromXML(
            "<t3.utils.document.h><name>old</name><type>STRING</type><bhn>true</bhn><bgm>seen</bgm></t3.utils.document.h>");
        assertEquals("old", legacy.getName());
        assertTrue(legacy.isFlagged());
        assertEquals("seen", legacy.getComment());
    }
}
