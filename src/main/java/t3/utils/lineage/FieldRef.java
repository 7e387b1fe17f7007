package t3.utils.lineage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dataset of a nested document, held by the source of the document that contains it, with the
 * name of the parent dataset it is linked to.
 */
public class FieldRef {
    private final Dataset dataset;
    private String parentName;
    private final List<NameMapping> mappings;

    FieldRef(Dataset dataset, String parentName, List<NameMapping> mappings) {
        this.dataset = dataset;
        this.parentName = parentName;
        this.mappings = new ArrayList<>(mappings);
    }

    public Dataset getDataset() {
        return dataset;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public List<NameMapping> getMappings() {
        return mappings;
    }

    Map<String,Object> toMap() {
        Map<String,Object> map = new HashMap<>();
        map.put("dataset", dataset.toMap());
        map.put("parentName", parentName);
        map.put("mappings", NameMapping.toMaps(mappings));
        return map;
    }

    @SuppressWarnings("unchecked")
    static FieldRef fromMap(Map<String,Object> map) {
        return new FieldRef(Dataset.fromMap((Map<String,Object>) map.get("dataset")), (String) map.get("parentName"),
                NameMapping.fromMaps((List<Map<String,Object>>) map.get("mappings")));
    }
}
