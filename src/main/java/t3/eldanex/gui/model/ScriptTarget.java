/*
 * Wraps an export container as a unit's destination, along with a validity flag and the path to
 * show when the target is invalid. Only the container counts in equals and hashCode, so targets
 * that differ only in validity compare equal. toMap and fromMap round-trip the container and, for
 * an invalid target, its invalid path.
 */
package t3.eldanex.gui.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import t3.utils.export.ExportContainer;

public class ScriptTarget {
    // Field names are looked up by name in ScriptJob.registerConverters
    private final ValidationStatus status = ValidationStatus.createValid();
    private ExportContainer container;

    public ScriptTarget(ExportContainer container) {
        this.container = container;
    }

    public ExportContainer getContainer() {
        return container;
    }

    public String getContainerType() {
        return container.getType();
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("container", container.toMap());
        // A valid target writes no invalidPath key, and fromMap relies on that absence to keep the
        // default valid status.
        if(!this.isValid()){
            map.put("invalidPath", getInvalidPath());
        }
        return map;
    }

    public static ScriptTarget fromMap(Map map) {
        ScriptTarget scriptTarget = new ScriptTarget(ExportContainer.fromMap((Map)map.get("container")));
        // A present path marks the target invalid; for example, invalidPath "a/b" gives isValid
        // false and getInvalidPath "a/b".
        if(null!=map.get("invalidPath")) {
            scriptTarget.setInvalidPath((String) map.get("invalidPath"));
            scriptTarget.setValid(false);
        }
        return scriptTarget;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScriptTarget that = (ScriptTarget) o;
        return Objects.equals(container, that.container);
    }

    @Override
    public int hashCode() {
        return Objects.hash(container);
    }


    public String describe() {
        return container.toString();
    }

    public void setValid(boolean valid) {
        status.setValid(valid);
    }

    public void setInvalidPath(String path) {
        status.setErrorMessage(path);
    }

    public boolean isValid() {
        return status.isValid();
    }

    public String getInvalidPath() {
        return status.getErrorMessage();
    }
}
