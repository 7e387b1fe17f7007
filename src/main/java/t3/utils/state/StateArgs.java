package t3.utils.state;

import java.util.HashMap;
import java.util.Map;

/**
 * What a restored component is given besides its state, as name/value pairs, e.g.
 * ("parent", composite, "appWindow", window).
 */
public class StateArgs {

    private final Map<String, Object> values = new HashMap<>();

    public StateArgs(Object... keyValues) {
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            values.put((String) keyValues[i], keyValues[i + 1]);
        }
    }

    protected StateArgs(StateArgs other) {
        values.putAll(other.values);
    }

    /**
     * Null for a name that was not given.
     */
    public Object get(String key) {
        return values.get(key);
    }
}
