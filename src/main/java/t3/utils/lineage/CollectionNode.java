package t3.utils.lineage;

import java.util.HashMap;
import java.util.Map;

/**
 * A MongoDB collection used as a dataset; its lineage is looked up by the collection name.
 */
public class CollectionNode extends Dataset {
    private final String collectionName;

    public CollectionNode(String collectionName) {
        super(collectionName);
        this.collectionName = collectionName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    @Override
    Map<String,Object> toMap() {
        Map<String,Object> map = new HashMap<>();
        map.put("type", "collection");
        map.put("name", name);
        map.put("collection", collectionName);
        return map;
    }
}
