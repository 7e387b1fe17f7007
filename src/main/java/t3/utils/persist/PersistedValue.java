package t3.utils.persist;

/**
 * The saved form of a {@link Persistable}.
 */
public interface PersistedValue {
}
