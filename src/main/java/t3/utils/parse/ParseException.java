package t3.utils.parse;

/**
 * Query text that cannot be read. The message says what was expected and, where known, where.
 */
public class ParseException extends Exception {

    public ParseException(final String message) {
        super(message);
    }

    public ParseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
