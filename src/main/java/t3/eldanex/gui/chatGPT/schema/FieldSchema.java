package t3.eldanex.gui.chatGPT.schema;

/**
 * One field of a scanned collection: its dotted path, its most frequent type, and whether the
 * user keeps it in the prompt.
 */
public class FieldSchema {

    private final String fieldName;
    private final String type;
    private boolean included = true;

    public FieldSchema(String fieldName, String type) {
        this.fieldName = fieldName;
        this.type = type;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getType() {
        return type;
    }

    public boolean isIncluded() {
        return included;
    }

    public void setIncluded(boolean included) {
        this.included = included;
    }

    /**
     * Same as setIncluded with the opposite value, as the field selector marks fields.
     */
    public void setExcluded(boolean excluded) {
        setIncluded(!excluded);
    }
}
