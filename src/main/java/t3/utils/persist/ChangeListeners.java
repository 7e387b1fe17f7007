package t3.utils.persist;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The change listeners of persistable objects. Objects are matched by identity, as their equals
 * may follow fields that change, and held weakly, so an object no longer used is dropped with its
 * listeners.
 */
public final class ChangeListeners {

    private static final List<Registration> REGISTRATIONS = new ArrayList<>();

    private ChangeListeners() {
    }

    private static final class Registration {
        final WeakReference<Persistable> source;
        final Consumer<Persistable> listener;

        Registration(Persistable source, Consumer<Persistable> listener) {
            this.source = new WeakReference<>(source);
            this.listener = listener;
        }
    }

    public static synchronized void add(Persistable source, Consumer<Persistable> listener) {
        REGISTRATIONS.add(new Registration(source, listener));
    }

    public static synchronized void remove(Persistable source, Consumer<Persistable> listener) {
        REGISTRATIONS.removeIf(r -> r.source.get() == null || (r.source.get() == source && r.listener == listener));
    }

    static void fire(Persistable source) {
        List<Consumer<Persistable>> listeners = new ArrayList<>();
        synchronized (ChangeListeners.class) {
            REGISTRATIONS.removeIf(r -> r.source.get() == null);
            for (Registration r : REGISTRATIONS) {
                if (r.source.get() == source) {
                    listeners.add(r.listener);
                }
            }
        }
        listeners.forEach(listener -> listener.accept(source));
    }
}
