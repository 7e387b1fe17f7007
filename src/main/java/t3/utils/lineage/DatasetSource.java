package t3.utils.lineage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Where a document's fields come from: its dataset, the parent dataset it is linked to by the
 * mappings, and the datasets of the nested documents it holds.
 */
public class DatasetSource {
    Dataset dataset;
    String parentName;
    String alias;
    List<NameMapping> mappings;
    private final List<FieldRef> fields = new ArrayList<>();

    public DatasetSource(Dataset dataset) {
        this(dataset, null, new ArrayList<>());
    }

    public DatasetSource(Dataset dataset, String parentName, List<NameMapping> mappings) {
        this.dataset = dataset;
        this.parentName = parentName;
        this.mappings = new ArrayList<>(mappings);
    }

    /**
     * Adds the dataset of a nested document of this source.
     */
    public void addField(Dataset dataset, String parentName, List<NameMapping> mappings) {
        fields.add(new FieldRef(dataset, parentName, mappings));
    }

    public Dataset getDataset() {
        return dataset;
    }

    public List<FieldRef> getFields() {
        return fields;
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

    /**
     * Drops the nested documents' references to the dataset, with their mappings.
     */
    public void unlinkDataset(Dataset removed) {
        fields.removeIf(ref -> ref.getDataset().equals(removed));
    }

    Map<String,Object> toMap() {
        List<Map<String,Object>> refs = new ArrayList<>();
        for (FieldRef ref : fields)
            refs.add(ref.toMap());

        Map<String,Object> map = new HashMap<>();
        map.put("dataset", dataset.toMap());
        map.put("parentName", parentName);
        map.put("alias", alias);
        map.put("mappings", NameMapping.toMaps(mappings));
        map.put("fields", refs);
        return map;
    }

    @SuppressWarnings("unchecked")
    static DatasetSource fromMap(Map<String,Object> map) {
        DatasetSource source = new DatasetSource(Dataset.fromMap((Map<String,Object>) map.get("dataset")),
                (String) map.get("parentName"), NameMapping.fromMaps((List<Map<String,Object>>) map.get("mappings")));
        source.alias = (String) map.get("alias");
        for (Map<String,Object> ref : (List<Map<String,Object>>) map.get("fields"))
            source.fields.add(FieldRef.fromMap(ref));
        return source;
    }
}
