package t3.utils.lineage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import t3.sqlnosql.model.Store;

/**
 * The context collection schemas are parsed in: the catalog datasets are resolved against, the
 * GUIDs of the sources that count, and the MongoDB name issues found. Also the JSON helpers the
 * parser uses.
 */
public class JsonHelper {
    final Collection<String> nameIssues = new ArrayList<>();
    final Store catalog;
    final Collection<String> sourceGuids;
    private final String databaseName;

    /**
     * @param databaseName used for schemas that name no database
     */
    public JsonHelper(Store catalog, Collection<String> sourceGuids, String databaseName) {
        this.catalog = catalog;
        this.sourceGuids = sourceGuids;
        this.databaseName = databaseName;
    }

    /**
     * One builder parses them all, so dataset names stay unique across the collections.
     */
    public List<ParseResult> parseCollections(List<JsonObject> schemas) {
        LineageBuilder builder = new LineageBuilder(this);
        List<ParseResult> results = new ArrayList<>();
        for (JsonObject schema : schemas)
            results.add(builder.parseCollection(schema));
        return results;
    }

    public Collection<String> getNameIssues() {
        return nameIssues;
    }

    String getDatabaseName(JsonObject tree) {
        return findString(tree, "databaseName").orElse(databaseName);
    }

    static String getString(JsonObject object, String key) {
        return findString(object, key).orElse(null);
    }

    /**
     * Empty for a null object and for a missing or null value.
     */
    static Optional<String> findString(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull())
            return Optional.empty();
        return Optional.of(object.get(key).getAsString());
    }

    /**
     * The objects of the array under the key; empty when the key is absent.
     */
    static List<JsonObject> getObjects(JsonObject object, String key) {
        List<JsonObject> objects = new ArrayList<>();
        if (object.has(key) && object.get(key).isJsonArray())
            for (JsonElement element : object.getAsJsonArray(key))
                if (element.isJsonObject())
                    objects.add(element.getAsJsonObject());
        return objects;
    }

    static boolean isObject(JsonElement element) {
        return element != null && element.isJsonObject();
    }
}
