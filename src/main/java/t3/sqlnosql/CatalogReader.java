/*
 * Builds a Store from the connection's current catalog in three passes: first every table is
 * registered, then each table's columns are read, then tables are linked by their foreign keys.
 * The relation pass comes last because both ends of a key must already be in the store to be
 * found.
 */
package t3.sqlnosql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import t3.sqlnosql.model.Attribute;
import t3.sqlnosql.model.Entity;
import t3.sqlnosql.model.Relation;
import t3.sqlnosql.model.Store;

/**
 * Reads the tables, columns and foreign keys of a SQL database through JDBC into a Store.
 */
public class CatalogReader {
    private CatalogReader() {}

    public static Store read(Connection connection, String sourceGuid) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        String catalog = connection.getCatalog();
        Store store = new Store(sourceGuid, catalog);

        // Only user tables: views and system tables have other types.
        try (ResultSet tables = meta.getTables(catalog, null, "%", new String[] {"TABLE"})) {
            // The schema column may be null on databases without schemas.
            while (tables.next())
                store.addEntity(tables.getString("TABLE_SCHEM"), tables.getString("TABLE_NAME"));
        }

        for (Entity entity : store.getEntities()) {
            // getColumns takes patterns, so a '_' in a name must not match any character
            String escape = meta.getSearchStringEscape();
            try (ResultSet columns = meta.getColumns(catalog, escape(entity.getContainerName(), escape),
                    escape(entity.getEntityName(), escape), "%")) {
                // DATA_TYPE is the java.sql.Types code of the column.
                while (columns.next())
                    entity.getAttributes().add(new Attribute(columns.getString("COLUMN_NAME"), columns.getInt("DATA_TYPE")));
            }
        }

        for (Entity entity : store.getEntities()) {
            try (ResultSet keys = meta.getImportedKeys(catalog, entity.getContainerName(), entity.getEntityName())) {
                while (keys.next()) {
                    // Only the first column of each key (KEY_SEQ 1) makes a relation, so a
                    // composite key is linked by its first column alone.
                    if (keys.getInt("KEY_SEQ") != 1)
                        continue;
                    Entity target = store.find(null, keys.getString("PKTABLE_SCHEM"), keys.getString("PKTABLE_NAME"), null)
                            .stream().findFirst().orElse(null);
                    // Keys that point to tables not read in the first pass are skipped.
                    if (target != null)
                        store.addRelation(new Relation(keys.getString("FK_NAME"), entity, keys.getString("FKCOLUMN_NAME"),
                                target, keys.getString("PKCOLUMN_NAME")));
                }
            }
        }

        return store;
    }

    private static String escape(String name, String escape) {
        // The escape is doubled first so that the escapes added after it are not doubled again;
        // with escape "\", "my_tab%" becomes "my\_tab\%".
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }
}
