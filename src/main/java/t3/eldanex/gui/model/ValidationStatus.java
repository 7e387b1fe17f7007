/*
 * Holds a validity flag plus an optional message, which ScriptTarget uses to store its invalid
 * path.
 */
package t3.eldanex.gui.model;

import java.util.Optional;

public class ValidationStatus {
    // Field names are looked up by name in ScriptJob.registerConverters
    private volatile boolean valid;
    public Optional errorMessage;

    public static ValidationStatus createValid() {
        return new ValidationStatus(true, Optional.empty());
    }

    public ValidationStatus(Boolean valid, Optional errorMessage) {
        this.valid = valid;
        this.errorMessage = errorMessage;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public void setErrorMessage(String errorMessage) {
        // A null message becomes an empty Optional rather than a null field.
        this.errorMessage = Optional.ofNullable(errorMessage);
    }

    public String getErrorMessage() {
        // An empty Optional is returned as "", so callers never get null.
        return (String) errorMessage.orElse("");
    }
}
