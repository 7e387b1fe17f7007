/*
 * Checks that UpdateManager.compareVersions compares dotted versions number by number rather than
 * as text, so 1.0.10 is newer than 1.0.9, and that 1.1 equals 1.1.0.
 */
package t3.utils.online.updates;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UpdateManagerTest {

    @Test
    void versionsCompareNumericallyPartByPart() {
        assertTrue(UpdateManager.compareVersions("1.0.10", "1.0.9") > 0);
        assertTrue(UpdateManager.compareVersions("1.0.0", "1.0.1") < 0);
        assertEquals(0, UpdateManager.compareVersions("1.1", "1.1.0"));
        assertTrue(UpdateManager.compareVersions("2.0", "1.99.99") > 0);
    }
}
