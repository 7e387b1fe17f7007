package t3.utils.persist;

/**
 * An object the program saves between runs. Its saved form is a {@link PersistedValue}; changes
 * are announced through {@link ChangeListeners} so that whoever shows or saves the object can
 * follow them.
 */
public interface Persistable {

    PersistedValue toPersisted();

    /**
     * Called by factory methods once the object is fully built.
     */
    default void afterCreate() {
    }

    /**
     * Tells the object's listeners that it changed. Safe while the object is still being built:
     * no listener can be registered for it yet.
     */
    default void fireChanged() {
        ChangeListeners.fire(this);
    }
}
