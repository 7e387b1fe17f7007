package app.eldanex.gui;

/**
 * What a source picker's button does, with the button's text.
 */
public enum PickerAction {
    SELECT_SOURCE("Select Collections...");

    private final String label;

    PickerAction(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
