/*
 * Checks that a precondition writes itself as a map with a "type" and any nested "precondition",
 * and that the map parses back. The parsed Not-of-IsArray rejects an array node and accepts a
 * string field, True accepts even null, and an unknown type name parses to null.
 */
package t3.eldanex.gui.precondition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import t3.utils.document.DiffArray;
import t3.utils.document.FieldNode;
import t3.utils.document.FieldType;

class PreconditionTest {

    @Test
    void storedPreconditionTestsFieldsAfterParsing() {
        Map map = new NotPrecondition(new IsArrayPrecondition()).toMap();
        assertEquals(Map.of("type", "Not", "precondition", Map.of("type", "IsArray")), map);

        Precondition parsed = Precondition.parse(map);
        assertFalse(parsed.test(new DiffArray("tags")));
        assertTrue(parsed.test(new FieldNode("name", FieldType.STRING, "x")));
        assertTrue(Precondition.parse(new TruePrecondition().toMap()).test(null));
    }

    @Test
    void unknownTypeParsesToNull() {
        assertNull(Precondition.parse(Map.of("type", "IsDocument")));
    }
}
