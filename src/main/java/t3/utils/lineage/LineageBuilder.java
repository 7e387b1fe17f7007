/*
 * Builds a LineageTree from a JSON collection schema, tying each level to a catalog entity when
 * one can be found. parseCollection picks the root dataset from the source of the first property
 * and records naming issues for the database and collection. parseProperties then walks the nested
 * "properties" lists recursively. Arrays become ArrayLink nodes with their own dataset source and
 * child map. Documents add their dataset to the enclosing node's source and nest a plain ChildMap,
 * and every other property becomes a FieldLeaf. Dataset names, placeholder numbers and the current
 * collection name are builder state shared by these calls.
 */
package t3.utils.lineage;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import t3.sqlnosql.NodeKey;
import t3.sqlnosql.model.Entity;
import t3.utils.StringMatcher;
import t3.utils.document.FieldType;
import t3.utils.NameUtils;

/**
 * The name set and placeholder counter are never reset, so collections parsed by the same instance
 * get distinct dataset names and placeholder numbers.
 */
class LineageBuilder {
    final JsonHelper context;
    private final Set<String> usedDatasetNames;
    private int placeholderCounter;
    /**
     * Set by parseCollection before the property walk and quoted in every field-name issue it
     * reports.
     */
    private String collection;

    LineageBuilder(JsonHelper context) {
        this.context = context;
        this.usedDatasetNames = new HashSet<>();
        this.placeholderCounter = 0;
    }

    final ParseResult parseCollection(JsonObject tree) {
        // Only the first listed property decides the root. If its source names a catalog entity,
        // the root is a TableDataset for it; otherwise the root is a placeholder with the next
        // counter value.
        BusKey busKey = firstPropertyKey(tree);
        NodeKey key = findExistingDataset(busKey);

        Dataset dataset;
        if (key != null)
            dataset = newTableDataset(key.getContainerName(), key.getEntityName(), key.getTag());
        else
            dataset = new PlaceholderDataset(placeholderCounter++);

        String database = context.getDatabaseName(tree);
        // Name problems are collected into context.nameIssues and do not stop the parse.
        context.nameIssues.addAll(NameUtils.checkDatabaseName(database));

        // Must be assigned before parseProperties runs, because the field-name checks read this
        // field.
        collection = JsonHelper.getString(tree, "collectionName");
        context.nameIssues.addAll(NameUtils.checkCollectionName(collection));

        LineageTree item = new LineageTree(dataset);
        parseProperties(item, item.getRoot(), item.getRoot().getChildren(), tree, dataset);

        return new ParseResult(item, database, collection);
    }

    /**
     * Returns null for an empty key, or when no entity found by container and entity name
     * satisfies matchesEntity. Otherwise it returns the first match as a normalized NodeKey built
     * from the entity's container name, entity name and name.
     */
    private NodeKey findExistingDataset(BusKey fieldKey) {
        if (fieldKey.isEmpty())
            return null;

        Entity item = context.catalog.find(null, fieldKey.getContainerName(), fieldKey.getEntityName(), null).stream()
                .filter(fieldKey::matchesEntity).findFirst().orElse(null);

        if (item == null)
            return null;

        return new NodeKey(item.getContainerName(), item.getEntityName(), item.getName()).normalized();
    }

    private void parseProperties(LineageTree item, DocumentNode parent, ChildMap map, JsonObject schema,
                                 Dataset parentDataset) {
        List<JsonObject> properties = JsonHelper.getObjects(schema, "properties");
        for (JsonObject property : properties) {
            String type = JsonHelper.getString(property, "type");

            String name = JsonHelper.getString(property, "name");
            context.nameIssues.addAll(NameUtils.checkFieldName(name, String.format("(%s) collection", collection)));

            if (type.equals("array")) {
                List<JsonObject> arrayProperties = JsonHelper.getObjects(property, "properties");
                // An array whose only item has no name is treated as an element wrapper, and that
                // item's schema is parsed in place of the array property. For example, a single
                // unnamed document item supplies the properties and key for the link.
                JsonObject propertyItem = arrayProperties.size() == 1 && JsonHelper.findString(arrayProperties.get(0), "name").isEmpty() ?
                        arrayProperties.get(0) : property;
                BusKey key = firstPropertyKey(propertyItem);

                NodeKey existing = findExistingDataset(key);
                Dataset ds;
                List<NameMapping> mapping = new ArrayList<>();
                // Join mappings are only looked up when the element resolves to a catalog dataset;
                // a placeholder link keeps an empty mapping list.
                if (existing != null) {
                    ds = newTableDataset(existing.getContainerName(), existing.getEntityName(), existing.getTag());
                    mapping = findLineageLinks(property, parentDataset, ds);
                }
                else
                    ds = new PlaceholderDataset(placeholderCounter++);

                DatasetSource source = new DatasetSource(ds, parentDataset.getName(), mapping);
                ArrayLink array = new ArrayLink(source);
                ChildMap newMap = new ChildMap();
                array.setChildren(newMap);

                // The array node becomes the parent, so documents nested in the element attach
                // their datasets to the array's own source.
                parseProperties(item, array, newMap, propertyItem, ds);
                map.put(name, array);
            }
            else if (type.equals("document")) {
                NodeKey existing = findExistingDataset(firstPropertyKey(property));

                Dataset propertyDataset;
                List<NameMapping> mapping = new ArrayList<>();
                if (existing != null) {
                    propertyDataset = newTableDataset(existing.getContainerName(), existing.getEntityName(), existing.getTag());
                    mapping = findLineageLinks(property, parentDataset, propertyDataset);
                }
                else
                    propertyDataset = new PlaceholderDataset(placeholderCounter++);

                parent.getSource().addField(propertyDataset, parentDataset.getName(), mapping);

                ChildMap newMap = new ChildMap();
                map.put(name, newMap);
                parseProperties(item, parent, newMap, property, propertyDataset);
            }
            else {
                // Leaves take the first matching candidate dataset, else the dataset of the level
                // being parsed.
                FieldType fieldType = toFieldType(property);
                String datasetName = resolveFieldName(item, parent, parentDataset, property);
                String attrName = sourceAttrName(property);

                FieldLeaf child = new FieldLeaf(new SourceAttribute(datasetName, attrName), fieldType);
                map.put(name, child);
            }
        }
    }

    /**
     * The tag goes through uniqueName against the names used so far, and the result is recorded so
     * later calls see it.
     */
    private TableDataset newTableDataset(String containerName, String entityName, String tag) {
        TableDataset dataset = new TableDataset(StringMatcher.uniqueName(tag, usedDatasetNames),
                containerName, entityName, tag);
        usedDatasetNames.add(dataset.getName());
        return dataset;
    }

    // only the first foreign key pair linking both datasets is used
    @SuppressWarnings("unchecked")
    private List<NameMapping> findLineageLinks(JsonObject property, Dataset parent, Dataset child) {
        // Links are only sought between two catalog datasets; a placeholder on either side yields
        // no mapping.
        if (parent instanceof PlaceholderDataset || child instanceof PlaceholderDataset)
            return Collections.emptyList();

        BusKey parentKey = new BusKey((TableDataset) parent);
        BusKey childKey = new BusKey((TableDataset) child);

        List<List<NameMapping>> links = new ArrayList<>();
        List<JsonObject> sources = JsonHelper.getObjects(property, "sources");
        for (JsonObject source : sources) {
            if (source.has("lineageForeignKeys")) {
                JsonObject keys = source.getAsJsonObject("lineageForeignKeys");
                if (!keys.has("lineageReferredField"))
                    continue;

                // Each foreign-key entry and its referred field are keyed by the dataset key of
                // their own matching source and map to their attribute name; if both give the same
                // key, the referred field overwrites. A link counts only when the parent and the
                // child are both present, giving parent attribute to child attribute.
                Map<BusKey, String> map = new HashMap<>();

                JsonObject ref = keys.getAsJsonObject("lineageReferredField");
                for (JsonObject o : Arrays.asList(keys, ref))
                    map.put(keyOf(o), sourceAttrName(o));

                if (map.containsKey(parentKey) && map.containsKey(childKey)) {
                    links.add(Collections.singletonList(
                            new NameMapping(map.get(parentKey), map.get(childKey))));
                }
            }
        }

        return links.stream().findFirst().orElse(Collections.emptyList());
    }

    @SuppressWarnings("unchecked")
    private BusKey firstPropertyKey(JsonObject tree) {
        if (JsonHelper.isObject(tree) && tree.has("properties")) {
            List<JsonObject> result = JsonHelper.getObjects(tree, "properties");
            for (JsonObject property : result)
                return keyOf(property);
        }

        return BusKey.EMPTY;
    }

    private BusKey keyOf(JsonObject property) {
        // Container and entity names come from the source matched by GUID; either is null when its
        // member is absent.
        JsonObject source = findMatchingSource(property);
        String containerName = JsonHelper.findString(source, "lineageSourceContainerBusName").orElse(null);
        String entityName = JsonHelper.findString(source, "lineageSrcEntityBusName").orElse(null);
        return new BusKey(containerName, entityName);
    }

    /**
     * Picks the first source whose lineageSourceGUID is in context.sourceGuids. Returns null when
     * there is no "sources" member or none match.
     */
    @SuppressWarnings("unchecked")
    private JsonObject findMatchingSource(JsonObject attr) {
        if (attr.get("sources") == null)
            return null;

        List<JsonObject> sources = JsonHelper.getObjects(attr, "sources");
        for (JsonObject source : sources) {
            if (context.sourceGuids.contains(JsonHelper.getString(source, "lineageSourceGUID")))
                return source;
        }

        return null;
    }

    private FieldType toFieldType(JsonObject property) {
        String type = JsonHelper.getString(property, "type");

        // Types map one to one, with these exceptions. Numeric splits on "mode", and unknown modes
        // give NUMBER_LONG. Date and timestamp both give DATE, and unknown types give STRING.
        // Example: type numeric with mode double yields NUMBER.
        switch (type) {
            case "numeric":
                String numericType = JsonHelper.getString(property, "mode");
                switch (numericType) {
                    case "integer32": return FieldType.NUMBER_INT;
                    case "integer64": return FieldType.NUMBER_LONG;
                    case "decimal128": return FieldType.NUMBER_DECIMAL;
                    case "double": return FieldType.NUMBER;
                    default: return FieldType.NUMBER_LONG;
                }
            case "boolean": return FieldType.BOOLEAN;
            case "string": return FieldType.STRING;
            case "objectId": return FieldType.OBJECT_ID;
            case "document": return FieldType.DOCUMENT;
            case "array": return FieldType.ARRAY;
            case "binary": return FieldType.BINARY;
            case "date":
            case "timestamp": return FieldType.DATE;
            case "regex": return FieldType.REGEX;
            case "symbol": return FieldType.SYMBOL;
            case "null": return FieldType.NULL;
            case "minKey": return FieldType.MIN_KEY;
            case "maxKey": return FieldType.MAX_KEY;
            default: return FieldType.STRING;
        }
    }

    private String resolveFieldName(LineageTree item, DocumentNode parent, Dataset currentDataset, JsonObject property) {
        // Candidates come from the parent node's source. Only TableDatasets can match the
        // property's key, so placeholders are never chosen and the first match wins.
        CandidateFinder helper = new CandidateFinder(item);

        BusKey key = keyOf(property);
        Dataset dataset = helper.candidatesFor(parent.getSource()).stream()
                .filter(ds -> {
                    if (ds instanceof TableDataset)
                        return key.matchesDataset((TableDataset) ds);
                    else
                        return false;
                })
                .findFirst()
                .orElse(null);

        if (dataset != null)
            return dataset.getName();
        else
            return currentDataset.getName();
    }

    private String sourceAttrName(JsonObject property) {
        // Uses the matched source's attribute bus name, else the property's own name.
        JsonObject source = findMatchingSource(property);
        return source == null ? JsonHelper.getString(property, "name") : JsonHelper.getString(source, "lineageSourceAttrBusName");
    }
}
