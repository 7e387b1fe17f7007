/*
 * Equality and hashing rest on each subclass's saved map, and that map includes the name. So
 * renaming a dataset changes its hash code, and a dataset held in a hash set or as a map key
 * should be taken out before rename and put back after.
 */
package t3.utils.lineage;

import java.util.Map;

/**
 * A set of records the fields of a collection come from. Two datasets are equal when their kind
 * and everything they save are equal.
 */
public abstract class Dataset {
    String name;

    Dataset(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void rename(String name) {
        this.name = name;
    }

    abstract Map<String,Object> toMap();

    static Dataset fromMap(Map<String,Object> map) {
        Dataset dataset;
        switch ((String) map.get("type")) {
            case "table":
                // The first constructor argument is passed as null; only genId, vgId and tag are
                // read from the map.
                dataset = new TableDataset(null, (String) map.get("genId"), (String) map.get("vgId"), (String) map.get("tag"));
                break;
            case "collection":
                dataset = new CollectionNode((String) map.get("collection"));
                break;
            default:
                // Any other type, "placeholder" included, is read as a placeholder. Its "number"
                // must be present, because unboxing a null Integer throws.
                dataset = new PlaceholderDataset((Integer) map.get("number"));
        }
        // The saved name replaces the one the constructor made, so a placeholder built as
        // "placeholder3" can come back under its stored name.
        dataset.rename((String) map.get("name"));
        return dataset;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass() && toMap().equals(((Dataset) o).toMap());
    }

    @Override
    public int hashCode() {
        return toMap().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
