/*
 * Tests how DocumentComparator compares two field trees. It writes a merge status into the nodes
 * of both trees and links matched nodes across them, and DocumentPairSides then adds the
 * counterpart nodes and bindings for one-sided fields. The tests also cover the entries diff
 * returns, index pairing of arrays, ignored paths, byte and pattern values, and the type and case
 * options. The helpers build trees: root gathers fields under a DiffLeaf, doc nests them under a
 * named DiffDocument, and array names its elements by index.
 */
package app.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import app.diff.match.CompareOptions;
import app.diff.match.DiffContext;
import app.diff.view.DiffItemFormatter;
import app.diff.view.DocumentPairSides;
import t3.utils.FieldVisitor;
import t3.utils.binding.Binding;
import t3.utils.document.DiffArray;
import t3.utils.document.DiffDocument;
import t3.utils.document.DiffLeaf;
import t3.utils.document.DiffStatus;
import t3.utils.document.FieldNode;
import t3.utils.document.FieldType;

class DocumentComparatorTest {

    /**
     * Every helper field is typed STRING, whatever value it carries, so in the byte and pattern
     * cases the two sides have the same type and can differ only in their values.
     */
    private static FieldNode field(String name, Object value) {
        return new FieldNode(name, FieldType.STRING, value);
    }

    private static DiffLeaf root(FieldNode... fields) {
        DiffLeaf root = new DiffLeaf();
        for (FieldNode f : fields) root.addChild(f);
        return root;
    }

    private static DiffDocument doc(String name, FieldNode... fields) {
        DiffDocument doc = new DiffDocument(name);
        for (FieldNode f : fields) doc.addChild(f);
        return doc;
    }

    /**
     * Elements are named "0", "1", "2" and so on, which is what paths such as "tags.1" resolve to.
     */
    private static DiffArray array(String name, Object... values) {
        DiffArray array = new DiffArray(name);
        for (int i = 0; i < values.length; i++) array.addElement(field(String.valueOf(i), values[i]));
        return array;
    }

    @Test
    void comparesTreesAndPairsTheSides() {
        // The source tree holds name=a and sub{p,q}, and the target holds name=b, sub{p} and
        // extra. That gives one differing scalar, one source-only field inside a nested document
        // and one target-only field at the root.
        DiffLeaf source = root(field("name", "a"), doc("sub", field("p", "1"), field("q", "2")));
        DiffLeaf target = root(field("name", "b"), doc("sub", field("p", "1")), field("extra", "x"));

        // differs returns a boolean and also writes statuses into both trees; the asserts that
        // follow read those statuses back. The source root becomes DIFFERING_SOURCE_SIDE because
        // something below it differs.
        assertTrue(new DocumentComparator().differs(source, target));
        assertEquals(DiffStatus.DIFFERING_SOURCE_SIDE, source.getMergeMode());
        assertEquals(DiffStatus.DIFFERING_TARGET_SIDE, target.resolve("name").getMergeMode());
        assertEquals(DiffStatus.SOURCE_ONLY_SOURCE_SIDE, source.resolve("sub.q").getMergeMode());
        assertEquals(DiffStatus.TARGET_ONLY_TARGET_SIDE, target.resolve("extra").getMergeMode());
        // Matched documents point at their counterpart node in the other tree.
        assertSame(target.resolve("sub"), source.resolve("sub").getLinked());

        // Before this step the target tree has no node at sub.q. markSourceAndTargetSides and then
        // assignSides, called in that order, add a target-side counterpart linked back to the
        // source field, and a source-side one for extra.
        DocumentPairSides sides = new DocumentPairSides(source, target);
        sides.markSourceAndTargetSides();
        sides.assignSides();

        FieldNode counterpart = target.resolve("sub.q");
        assertEquals(DiffStatus.SOURCE_ONLY_TARGET_SIDE, counterpart.getMergeMode());
        assertSame(source.resolve("sub.q"), counterpart.getLinked());
        assertEquals(DiffStatus.TARGET_ONLY_SOURCE_SIDE, source.resolve("extra").getMergeMode());
        assertEquals(Binding.TARGET, counterpart.getBinding());
        assertEquals(Binding.SOURCE, source.getBinding());

        FieldVisitor visitor = new FieldVisitor() {
            public Object visit(FieldNode node) { return null; }
            public String describe(FieldNode node) { return node.getName(); }
        };
        // The added counterpart formats as empty text, even with a visitor whose describe would
        // return the node's name.
        assertEquals("", DiffItemFormatter.formatItemText(counterpart, visitor));
    }

    @Test
    void diffReportsEachDifferenceOnce() {
        // Here a.x is equal, a.y differs (2 vs 3) and s exists only in the source, so exactly two
        // entries are expected, in that order. The enclosing document a is not reported as a
        // separate entry.
        DiffLeaf source = root(doc("a", field("x", "1"), field("y", "2")), field("s", "only"));
        DiffLeaf target = root(doc("a", field("x", "1"), field("y", "3")));

        List<DiffEntry> entries = new DocumentComparator().diff(source, target);

        assertEquals(2, entries.size());
        assertSame(source.resolve("a.y"), entries.get(0).getSource().get());
        assertSame(target.resolve("a.y"), entries.get(0).getTarget().get());
        assertSame(source.resolve("s"), entries.get(1).getSource().get());
        // A source-only entry has an empty target side.
        assertTrue(entries.get(1).getTarget().isEmpty());
    }

    @Test
    void arraysPairByIndexAndMarkTheExtraElements() {
        // Elements pair by position, not by value: index 1 compares "b" with "c" and differs, and
        // index 2 ("c") has no partner.
        DiffLeaf source = root(array("tags", "a", "b", "c"));
        DiffLeaf target = root(array("tags", "a", "c"));

        assertTrue(new DocumentComparator().differs(source, target));
        assertEquals(DiffStatus.DIFFERING_SOURCE_SIDE, source.resolve("tags.1").getMergeMode());
        assertEquals(DiffStatus.SOURCE_ONLY_SOURCE_SIDE, source.resolve("tags.2").getMergeMode());
        // Swapping the roles overwrites the earlier marks, so the third source element now reads
        // TARGET_ONLY_TARGET_SIDE. Statuses reflect only the latest comparison.
        new DocumentComparator().differs(target, source);
        assertEquals(DiffStatus.TARGET_ONLY_TARGET_SIDE, source.resolve("tags.2").getMergeMode());
    }

    @Test
    void nullContextIgnoresNothingAndListedPathsAreIgnored() {
        DiffLeaf source = root(doc("sub", field("p", "1")), field("k", "1"));
        DiffLeaf target = root(doc("sub", field("p", "2")), field("k", "1"));
        // With a null context nothing is ignored, so the p value inside sub (1 vs 2) makes the
        // trees differ.
        assertTrue(new DocumentComparator().differs(source, target, null));

        DiffLeaf source2 = root(doc("sub", field("p", "1"), field("q", "1")), field("k", "1"));
        DiffLeaf target2 = root(doc("sub", field("p", "2")), field("k", "1"));
        // Ignoring "sub" covers its whole subtree, both the differing p and the source-only q, so
        // only k is compared and it is equal.
        assertFalse(new DocumentComparator().differs(source2, target2, new DiffContext(List.of("sub"))));
        // A node inside an ignored path keeps IDENTICAL rather than being marked source-only.
        assertEquals(DiffStatus.IDENTICAL, source2.resolve("sub.q").getMergeMode());
    }

    @Test
    void bytesAndPatternsCompareByContent() {
        DocumentComparator comparator = new DocumentComparator();
        // These are two distinct array objects with equal contents, and they count as equal.
        assertFalse(comparator.differs(root(field("b", new byte[] {1, 2})), root(field("b", new byte[] {1, 2}))));
        assertFalse(comparator.differs(root(field("r", Pattern.compile("a.*"))), root(field("r", Pattern.compile("a.*")))));
        // Same pattern text with a different flags value counts as a difference, while the same
        // text with the same flags (previous line) does not.
        assertTrue(comparator.differs(root(field("r", Pattern.compile("a"))), root(field("r", Pattern.compile("a", 2)))));
    }

    @Test
    void typesDifferUnlessTheOptionsAllow() {
        FieldNode int1 = new FieldNode("n", FieldType.NUMBER_INT, 1);
        FieldNode long1 = new FieldNode("n", FieldType.NUMBER_LONG, 1L);
        CompareOptions lenient = new CompareOptions(true, true);

        // With default options, the NUMBER_INT and NUMBER_LONG types alone make 1 and 1L differ.
        assertTrue(new DocumentComparator().differs(root(int1), root(long1)));
        // Shallow copies are compared so that each call gets nodes that no earlier comparison has
        // already marked.
        assertFalse(new DocumentComparator(lenient).differs(root(int1.copyShallow()), root(long1.copyShallow())));
        // The extra true argument makes the int/long difference count again, even with the lenient
        // options.
        assertTrue(new DocumentComparator(lenient, true).differs(root(int1.copyShallow()), root(long1.copyShallow())));
        // The lenient options also compare strings without regard to case: "Abc" matches "aBC".
        assertFalse(new DocumentComparator(lenient).differs(root(field("s", "Abc")), root(field("s", "aBC"))));
    }
}
