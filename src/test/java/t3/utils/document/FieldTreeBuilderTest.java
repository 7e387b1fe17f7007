/*
 * Checks FieldTreeBuilder, which turns a flat list of named fields into a tree. With nesting on,
 * dotted names become sub-documents, and numeric segments become array elements placed according
 * to the IndexMode. checkNames validates the names first and reports each kind of problem in its
 * own list of an InvalidNamesException.
 */
package t3.utils.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FieldTreeBuilderTest {

    /**
     * Takes alternating name and value arguments, so it expects an even count, and types every
     * field as STRING.
     */
    private static List<FieldNode> fields(Object... namesAndValues) {
        List<FieldNode> fields = new ArrayList<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            fields.add(new FieldNode((String) namesAndValues[i], FieldType.STRING, namesAndValues[i + 1]));
        }
        return fields;
    }

    private static FieldTreeBuilder builder(boolean nested, IndexMode mode) {
        return new FieldTreeBuilder(new ConversionOptions(nested, mode));
    }

    @Test
    void buildsNestedDocumentsAndArraysFromFlatNames() throws Exception {
        FieldTreeBuilder builder = builder(true, IndexMode.SQUASH);
        List<FieldNode> fields = fields("a.b", "1", "a.c", "2", "tags.0", "x", "tags.2", "y", "k", "v");
        // checkNames returns normally for these names before buildRoot is called.
        builder.checkNames(List.of("a.b", "a.c", "tags.0", "tags.2", "k"));

        DiffLeaf root = builder.buildRoot(fields);

        assertInstanceOf(DiffDocument.class, root.getChild("a"));
        assertEquals("2", root.resolveValue("a.c"));
        assertEquals("a.c", root.resolve("a.c").getQualifiedName());
        DiffArray tags = (DiffArray) root.getChild("tags");
        // SQUASH packs indices 0 and 2 into consecutive elements, so y, given at tags.2, ends up
        // at index 1.
        assertEquals(2, tags.childCount());
        assertEquals("y", tags.getElement(1).getValue());
        // An element's container is the nearest enclosing document, here the root, while getArray
        // gives the array that holds it.
        assertEquals(root, tags.getElement(1).getContainer());
        assertEquals(tags, tags.getElement(1).getArray());
    }

    @Test
    void nameChecksFollowTheOptions() {
        InvalidNamesException nested = assertThrows(InvalidNamesException.class,
            () -> builder(true, IndexMode.SQUASH).checkNames(List.of("$x", "a..b", "a", "a.b", "d", "d")));
        // "$x" and "a..b", which has an empty segment, are reported together. "a" is a duplicate
        // path because it is both a field and the head of "a.b", and "d" is given twice.
        assertEquals(List.of("$x", "a..b"), nested.getDollarNames());
        assertEquals(Set.of("a", "d"), nested.getDuplicatePaths());

        InvalidNamesException flat = assertThrows(InvalidNamesException.class,
            () -> builder(false, IndexMode.DO_NOT_DETECT).checkNames(List.of("a.b", "tags.0", "c")));
        // With nesting off and no index detection, every dotted name is reported, tags.0 included.
        assertEquals(List.of("a.b", "tags.0"), flat.getPathNames());

        InvalidNamesException indexOnly = assertThrows(InvalidNamesException.class,
            () -> builder(false, IndexMode.EXACT).checkNames(List.of("a.b", "tags.0")));
        // With EXACT index detection, tags.0 is taken as an array index, so only a.b is rejected.
        assertEquals(List.of("a.b"), indexOnly.getInvalidNames());
    }

    @Test
    void indexModesPlaceTheElements() {
        // EXACT keeps each index: t.0 and t.3 give four elements, with the gaps at 1 and 2 filled
        // by NULL-typed fields.
        DiffLeaf exact = builder(false, IndexMode.EXACT).buildRoot(fields("t.0", "a", "t.3", "d"));
        DiffArray t = (DiffArray) exact.getChild("t");
        assertEquals(4, t.childCount());
        assertEquals(FieldType.NULL, t.getElement(2).getType());
        assertEquals("d", t.getElement(3).getValue());

        DiffLeaf removeEmpty = builder(true, IndexMode.REMOVE_EMPTY)
            .buildRoot(fields("t.0", "", "t.1", "b", "u.0.name", "n0", "u.1.name", "n1"));
        assertEquals(1, removeEmpty.getChild("t").childCount());
        assertEquals("b", removeEmpty.resolveValue("t.0"));
        assertEquals(2, removeEmpty.getChild("u").childCount());
        assertEquals("n1", removeEmpty.resolveValue("u.1.name"));

        DiffLeaf flat = builder(false, IndexMode.SQUASH).buildRoot(fields("a.b", "1", "t.0", "x"));
        // With nesting off, a.b stays one field named "a.b", while t.0 still makes an array t.
        assertEquals("1", flat.getChild("a.b").getValue());
        assertNull(flat.getChild("a"));
        assertInstanceOf(DiffArray.class, flat.getChild("t"));

        // a plain field beside index fields of the same head keeps its place, and they stay flat
        DiffLeaf shared = builder(false, IndexMode.SQUASH).buildRoot(fields("t", "plain", "t.0", "x"));
        assertEquals("plain", shared.getChild("t").getValue());
        assertEquals("x", shared.getChild("t.0").getValue());
    }
}
