/*
 * Turns a Store into one JSON collection schema per entity, for the lineage parser to read.
 * toCollectionSchemas walks the entities in order. For each entity, columns gives every column a
 * property with a type from setType and a one-item sources array built by source, and embedded
 * adds one document property per outgoing relation. Embedding goes one level deep: the nested
 * fields come from columns, which does not follow the target entity's own relations. All methods
 * are static and share no state.
 */
package t3.sqlnosql;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import t3.sqlnosql.model.Attribute;
import t3.sqlnosql.model.Entity;
import t3.sqlnosql.model.Relation;
import t3.sqlnosql.model.Store;

/**
 * Maps each table of a store to a collection schema: one field per column, and for each foreign
 * key an embedded document holding the referred table's columns. Every field names its source
 * column, and the embedded document names the key that links it.
 */
public class SchemaMapper {
    private SchemaMapper() {}

    /**
     * The schemas come back in the store's entity order. A store with no entities gives an empty
     * list, and an entity with no columns or keys still gets a schema with an empty properties
     * array.
     */
    public static List<JsonObject> toCollectionSchemas(Store store) {
        List<JsonObject> schemas = new ArrayList<>();
        for (Entity entity : store.getEntities()) {
            JsonObject schema = new JsonObject();
            schema.addProperty("databaseName", store.getName());
            schema.addProperty("collectionName", entity.getName());

            // Plain columns come first, then one embedded document for each outgoing relation, in
            // relation order.
            JsonArray properties = columns(store, entity);
            for (Relation relation : entity.getOutgoingRelations())
                properties.add(embedded(store, entity, relation));
            schema.add("properties", properties);
            schemas.add(schema);
        }
        return schemas;
    }

    /**
     * Each property names the column, carries its mapped type and lists the column itself as its
     * single source.
     */
    private static JsonArray columns(Store store, Entity entity) {
        JsonArray properties = new JsonArray();
        for (Attribute attribute : entity.getAttributes()) {
            JsonObject property = new JsonObject();
            property.addProperty("name", attribute.getName());
            setType(property, attribute.getSqlType());
            property.add("sources", sources(source(store, entity, attribute.getName())));
            properties.add(property);
        }
        return properties;
    }

    /**
     * The embedded document's sources entry is the foreign-key column's source extended with
     * lineageForeignKeys. That entry names the key column and, under lineageReferredField, the
     * target column it points to. The document's properties are built from the target entity, so
     * each nested field's source names the target table, not this one.
     */
    private static JsonObject embedded(Store store, Entity entity, Relation relation) {
        JsonObject referred = new JsonObject();
        referred.addProperty("name", relation.getTargetAttribute());
        referred.add("sources", sources(source(store, relation.getTarget(), relation.getTargetAttribute())));

        JsonObject foreignKey = new JsonObject();
        foreignKey.addProperty("name", relation.getSourceAttribute());
        foreignKey.add("sources", sources(source(store, entity, relation.getSourceAttribute())));
        foreignKey.add("lineageReferredField", referred);

        // A separate source object is built here instead of reusing the one inside foreignKey;
        // adding foreignKey to that object would nest it inside its own sources.
        JsonObject source = source(store, entity, relation.getSourceAttribute());
        source.add("lineageForeignKeys", foreignKey);

        JsonObject property = new JsonObject();
        property.addProperty("name", embeddedName(entity, relation));
        property.addProperty("type", "document");
        property.add("sources", sources(source));
        property.add("properties", columns(store, relation.getTarget()));
        return property;
    }

    /**
     * customer_id gives "customer"; the key's own name is used when that is empty or already a
     * column.
     */
    private static String embeddedName(Entity entity, Relation relation) {
        // Example: customer_id ends in _id once lowercased and gives customer; a column named code
        // has no such suffix and gives the empty string.
        String column = relation.getSourceAttribute();
        String name = column.toLowerCase().endsWith("_id") ? column.substring(0, column.length() - 3) : "";
        // A candidate that exactly equals an existing column name (case-sensitive) is blanked, so
        // the document never shares a name with a plain field.
        for (Attribute attribute : entity.getAttributes())
            if (attribute.getName().equals(name))
                name = "";
        return name.isEmpty() ? relation.getName() : name;
    }

    /**
     * Identifies one column by store GUID, container and entity bus names and column name; every
     * call makes a new object.
     */
    private static JsonObject source(Store store, Entity entity, String attribute) {
        JsonObject source = new JsonObject();
        source.addProperty("lineageSourceGUID", store.getGuid());
        source.addProperty("lineageSourceContainerBusName", entity.getContainerName());
        source.addProperty("lineageSrcEntityBusName", entity.getEntityName());
        source.addProperty("lineageSourceAttrBusName", attribute);
        return source;
    }

    private static JsonArray sources(JsonObject source) {
        JsonArray sources = new JsonArray();
        sources.add(source);
        return sources;
    }

    /**
     * Example: Types.BIGINT gives type numeric with mode integer64. VARCHAR, and any code not
     * listed, falls to string.
     */
    private static void setType(JsonObject property, int sqlType) {
        switch (sqlType) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                setNumeric(property, "integer32"); break;
            case Types.BIGINT:
                setNumeric(property, "integer64"); break;
            case Types.NUMERIC: case Types.DECIMAL:
                setNumeric(property, "decimal128"); break;
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
                setNumeric(property, "double"); break;
            case Types.BIT: case Types.BOOLEAN:
                property.addProperty("type", "boolean"); break;
            case Types.DATE:
                property.addProperty("type", "date"); break;
            case Types.TIME: case Types.TIME_WITH_TIMEZONE: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                property.addProperty("type", "timestamp"); break;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                property.addProperty("type", "binary"); break;
            default:
                property.addProperty("type", "string");
        }
    }

    /**
     * Numeric properties keep the general type numeric and put the concrete kind in a separate
     * mode key.
     */
    private static void setNumeric(JsonObject property, String mode) {
        property.addProperty("type", "numeric");
        property.addProperty("mode", mode);
    }
}
