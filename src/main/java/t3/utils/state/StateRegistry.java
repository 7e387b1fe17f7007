/*
 * Saves and restores component state as one JSON object that maps each component key to that
 * component's attributes plus a "type" entry. putState reads the whole file, replaces one entry
 * and rewrites the file. getState reads it again, strips the type, and hands the remaining
 * attributes to the factory that registerType stored for that type. register and isRegistered
 * track live components weakly, so being tracked does not keep a component alive. The file and the
 * tracked set are only touched inside methods synchronized on the single instance.
 */
package t3.utils.state;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import t3.utils.SettingsPaths;

/**
 * Keeps the saved state of the program's stateful components in component-states.json in the
 * settings folder, one entry per component key with its type. A saved state is rebuilt through
 * the factory registered for its type.
 */
public final class StateRegistry {

    static final String FILE_NAME = "component-states.json";
    private static final String TYPE_KEY = "type";
    private static final StateRegistry INSTANCE = new StateRegistry();

    /**
     * A concurrent map, because registerType is not synchronized and may run alongside lookups.
     */
    private final Map<String, Function<Map, ComponentState>> types = new ConcurrentHashMap<>();
    /**
     * Entries vanish once their component is garbage collected. The set is not thread-safe, hence
     * the synchronized accessors.
     */
    private final Set<StatefulComponent> registered = Collections.newSetFromMap(new WeakHashMap<>());

    private StateRegistry() {
    }

    public static StateRegistry getInstance() {
        return INSTANCE;
    }

    public void registerType(String type, Function<Map, ComponentState> factory) {
        types.put(type, factory);
    }

    synchronized void register(StatefulComponent component) {
        registered.add(component);
    }

    synchronized boolean isRegistered(StatefulComponent component) {
        return registered.contains(component);
    }

    /**
     * The state saved under the key, or null when there is none or its type is not registered.
     */
    public synchronized ComponentState getState(String key) {
        Object saved = load().get(key);
        // A missing key or an entry that is not a JSON object gives null.
        if (!(saved instanceof Map map)) return null;
        // A missing type becomes the string "null", which is looked up like any other name.
        Function<Map, ComponentState> factory = types.get(String.valueOf(map.get(TYPE_KEY)));
        if (factory == null) {
            Logger.warn("No component type {} is registered; state {} is not restored", map.get(TYPE_KEY), key);
            return null;
        }
        // A copy, so the type is stripped without altering the loaded map. The factory never sees
        // the type key.
        Map<String, Object> attrs = new LinkedHashMap<>(map);
        attrs.remove(TYPE_KEY);
        return factory.apply(attrs);
    }

    synchronized void putState(String key, ComponentState state) {
        Path file = file();
        // Without a settings folder nothing is saved.
        if (file == null || state == null) return;
        Map<String, Object> all = load();
        Map<String, Object> entry = new LinkedHashMap<>(state);
        // The type goes in after the attributes, so it replaces any attribute that is itself named
        // "type".
        entry.put(TYPE_KEY, state.getType());
        all.put(key, entry);
        try (Writer out = Files.newBufferedWriter(file)) {
            // serializeNulls writes null attributes as JSON null instead of dropping them.
            new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(all, out);
        } catch (IOException e) {
            Logger.error(e, "Cannot save the state of {} to {}", key, file);
        }
    }

    private static Path file() {
        Path folder = SettingsPaths.getCommonSettingsPath();
        return folder == null ? null : folder.resolve(FILE_NAME);
    }

    private static Map<String, Object> load() {
        Path file = file();
        if (file == null || !Files.isRegularFile(file)) return new LinkedHashMap<>();
        try (Reader in = Files.newBufferedReader(file)) {
            // Gson reads untyped numbers as Double, so a saved 3 comes back as 3.0.
            Map<String, Object> all = new Gson().fromJson(in, Map.class);
            return all == null ? new LinkedHashMap<>() : new LinkedHashMap<>(all);
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "Cannot read the saved component states in {}", file);
            return new LinkedHashMap<>();
        }
    }
}
