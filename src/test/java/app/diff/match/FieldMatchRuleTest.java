/*
 * Checks that a FieldMatchRule survives a round trip through its map form, which carries VERSION 1
 * with the field name and the match type's name, and that fromMap returns null for a map of any
 * other version.
 */
package app.diff.match;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FieldMatchRuleTest {

    @Test
    void ruleIsStoredAndReadBack() {
        FieldMatchRule rule = new FieldMatchRule("customer.id", MatchType.ABSOLUTE_PATH);
        Map map = rule.toMap();
        assertEquals(Map.of("VERSION", 1, "fieldName", "customer.id", "matchType", "ABSOLUTE_PATH"), map);

        FieldMatchRule read = FieldMatchRule.fromMap(map);
        assertEquals(rule, read);
        // Equal rules must also hash alike.
        assertEquals(rule.hashCode(), read.hashCode());
    }

    @Test
    void otherVersionsAreNotRead() {
        Map map = new HashMap(new FieldMatchRule("a", MatchType.ABSOLUTE_PATH).toMap());
        map.put("VERSION", 2);
        assertNull(FieldMatchRule.fromMap(map));
    }
}
