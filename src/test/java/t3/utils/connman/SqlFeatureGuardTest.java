/*
 * Checks that a SqlFeatureGuard for SQL-to-MongoDB migration leaves the feature enabled for a
 * PostgreSQL connection and disables it, with a message, for a MySQL one.
 */
package t3.utils.connman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

import t3.utils.connman.model.ConnectionDefinition;

class SqlFeatureGuardTest {

    @Test
    void migrationIsRefusedForAServerTypeThatLacksIt() {
        // This JSON is relaxed, with unquoted keys, single quotes and no ids, and the loader still
        // accepts it.
        List<ConnectionDefinition> connections = ConnectionDefinition.load(new StringReader(
                "[{name: 'pg', host: 'localhost', port: 5432, settings: {serverType: 'POSTGRESQL'}},"
                + " {name: 'my', host: 'localhost', port: 3306, settings: {serverType: 'MYSQL'}}]"));
        SqlFeatureGuard guard = new SqlFeatureGuard(SqlFeature.MIGRATION_FROM_SQL);

        assertFalse(guard.isDisabled(connections.get(0)));
        // An enabled connection has a null reason; a disabled one gets a message naming the
        // feature and saying its server type is not supported.
        assertNull(guard.getDisabledReason(connections.get(0)));
        assertTrue(guard.isDisabled(connections.get(1)));
        assertEquals("SQL to MongoDB Migration does not support this SQL Server Type.", guard.getDisabledReason(connections.get(1)));
    }
}
