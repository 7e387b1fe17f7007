package t3.utils.tabs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.pmw.tinylog.Logger;

/**
 * Registry from a tab kind's type string to the constructor that restores it from its saved
 * preferences. Each kind registers itself once, e.g.
 * {@code TabKinds.register("TaskMonitorTab", TaskMonitorTab::new)}.
 */
public final class TabKinds {

    private static final Map<String, Function<Map, ? extends TabDescriptor>> KINDS = new ConcurrentHashMap<>();

    private TabKinds() {
    }

    public static void register(String type, Function<Map, ? extends TabDescriptor> restorer) {
        KINDS.put(type, restorer);
    }

    /**
     * The registered type strings, sorted.
     */
    public static List<String> getTypes() {
        List<String> types = new ArrayList<>(KINDS.keySet());
        Collections.sort(types);
        return types;
    }

    /**
     * A new descriptor of the kind, with no saved preferences; null for an unknown type.
     */
    public static TabDescriptor create(String type) {
        Function<Map, ? extends TabDescriptor> restorer = KINDS.get(type);
        return restorer == null ? null : restorer.apply(new HashMap());
    }

    /**
     * Rebuilds a descriptor from the saved form written by {@link TabDescriptor#toMap()}. Null
     * when the type is not registered (the kind may belong to a part not in this build).
     */
    public static TabDescriptor restore(Map saved) {
        Object type = saved.get(TabDescriptor.TYPE);
        Function<Map, ? extends TabDescriptor> restorer = type == null ? null : KINDS.get(type.toString());
        if (restorer == null) {
            Logger.warn("Saved tab of unknown type {} is skipped", type);
            return null;
        }
        return restorer.apply((Map) saved.get(TabDescriptor.PREFERENCES));
    }
}
