package t3.utils;

/**
 * How the save question is asked, and what the user answered.
 */
public class SaveOptions {

    /** The text of the save button. */
    public String saveLabel = "Save";

    /** Set when the user cancelled, or the save failed: the action that asked should not go on. */
    public boolean cancelled;
}
