package t3.utils.export;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Where export output goes: a file or a folder, by path. toString gives the path, which callers
 * show and store as the target's description.
 */
public class ExportContainer {
    public static final String FILE = "file";

    private final String type;
    private final String path;

    public ExportContainer(String type, String path) {
        this.type = type;
        this.path = path;
    }

    public static ExportContainer fromMap(Map map) {
        return new ExportContainer((String) map.get("type"), (String) map.get("path"));
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("type", type);
        map.put("path", path);
        return map;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExportContainer that = (ExportContainer) o;
        return Objects.equals(type, that.type) && Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, path);
    }

    @Override
    public String toString() {
        return path;
    }
}
