package t3.utils.tabs;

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
