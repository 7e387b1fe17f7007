package t3.utils.tabs;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import t3.utils.widgets.editor.DescriptorTab;
import t3.utils.widgets.editor.EditorArea;

/**
 * A tab kind that can be saved and restored: its type string names the kind in the saved file,
 * its preferences map is what the kind keeps between runs. A restored descriptor is built again
 * through the kind's (Map) constructor, found by type in {@link TabKinds}.
 */
public abstract class TabDescriptor {

    static final String TYPE = "type";
    static final String VERSION = "version";
    static final String PREFERENCES = "preferences";

    protected final Map preferences;

    protected TabDescriptor() {
        this(new HashMap());
    }

    protected TabDescriptor(Map preferences) {
        this.preferences = preferences != null ? preferences : new HashMap();
    }

    public abstract int getVersion();

    public abstract String getType();

    public Map getPreferences() {
        return preferences;
    }

    /**
     * Builds this kind's content inside the editor tab that hosts it.
     */
    public abstract Object open(DescriptorTab host);

    /**
     * The editor tab that shows this kind; kinds whose tabs are of their own class override it.
     */
    public DescriptorTab createHost(EditorArea area) {
        return new DescriptorTab(area, this);
    }

    /**
     * The saved form: type, version and preferences.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put(TYPE, getType());
        saved.put(VERSION, getVersion());
        saved.put(PREFERENCES, preferences);
        return saved;
    }
}
