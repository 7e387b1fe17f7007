package t3.sqlnosql;

/**
 * A lineage lookup that found nothing. Unchecked: the lineage cache rethrows it from methods that
 * do not declare it.
 */
public class LookupException extends RuntimeException {
    public LookupException(String message) {
        super(message);
    }
}
