package t3.utils;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A map over a backing map whose get creates, stores and returns a value for a key it does not
 * hold yet, so callers can add to a per-key collection without checking first.
 */
public class DefaultValueMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, V> backing;
    private final Function<K, V> factory;

    public DefaultValueMap(final Map<K, V> backing, final Function<K, V> factory) {
        this.backing = backing;
        this.factory = factory;
    }

    @Override
    public V get(final Object key) {
        return this.backing.computeIfAbsent((K) key, this.factory);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return this.backing.entrySet();
    }
}
