package t3.utils.validation;

/**
 * Checks text typed for a count, such as a number of seconds: a whole number, zero or more.
 * Subclasses strip what they allow around the number (e.g. a unit) and ask this class.
 */
public class NumberValidator {

    public boolean isValid(String value) {
        if (value == null || !value.trim().matches("\\d+")) {
            return false;
        }
        try {
            Integer.parseInt(value.trim());
            return true;
        } catch (NumberFormatException e) {
            // Too many digits for an int.
            return false;
        }
    }
}
