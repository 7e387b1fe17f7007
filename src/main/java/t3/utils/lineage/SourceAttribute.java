/*
 * Names a dataset column by dataset name and attribute name, compared by value on both.
 */
package t3.utils.lineage;

import java.util.Objects;

/**
 * An attribute (column) of a dataset, the dataset held by its name.
 */
public class SourceAttribute {
    private String datasetName;
    private final String attrName;

    public SourceAttribute(String datasetName, String attrName) {
        this.datasetName = datasetName;
        this.attrName = attrName;
    }

    public String getDatasetName() {
        return datasetName;
    }

    /**
     * Only the dataset name can change, so the attribute can follow a renamed dataset. The change
     * alters equals and hashCode, so don't do it while the attribute sits in a hash set or is a
     * map key.
     */
    public void setDatasetName(String datasetName) {
        this.datasetName = datasetName;
    }

    public String getAttrName() {
        return attrName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SourceAttribute))
            return false;
        SourceAttribute other = (SourceAttribute) o;
        return Objects.equals(datasetName, other.datasetName) && Objects.equals(attrName, other.attrName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(datasetName, attrName);
    }
}
