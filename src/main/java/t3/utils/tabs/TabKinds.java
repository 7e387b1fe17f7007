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
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

    private TabKinds() {
    }

    public static void register(String type, Function<Map, ? extends TabDescriptor> restorer) {
        KINDS.put(type, restorer);
    }

    /**
     * Registers a kind that the main toolbar's Open list offers under the name its tabs show.
     * Kinds that need a collection register without a name: they open from the connection tree.
     */
    public static void register(String type, String name, Function<Map, ? extends TabDescriptor> restorer) {
        NAMES.put(type, name);
        register(type, restorer);
    }

    public static String getName(String type) {
        return NAMES.get(type);
    }

    /**
     * The type strings of the kinds registered with a name, sorted.
     */
    public static List<String> getTypes() {
        List<String> types = new ArrayList<>(NAMES.keySet());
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
