package app.diff.match;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import t3.utils.document.FieldNode;

/**
 * A set of qualified field names ("a.b", "tags.0") that a comparison or a tree view treats
 * specially: fields to ignore, to match on, or to show. A listed name covers its descendants.
 */
public class DiffContext {

    private final Set<String> fieldNames;

    /** An empty context, which lists and ignores nothing. */
    public DiffContext() {
        this.fieldNames = new HashSet<>();
    }

    public DiffContext(final Collection<String> fieldNames) {
        this.fieldNames = new HashSet<>(fieldNames);
    }

    /** A copy; null gives an empty context. */
    public DiffContext(final DiffContext other) {
        this.fieldNames = other == null ? new HashSet<>() : new HashSet<>(other.fieldNames);
    }

    /** Exactly this name is listed. */
    public boolean containsField(final String qualifiedName) {
        return this.fieldNames.contains(qualifiedName);
    }

    /** The path or one of its ancestor paths is listed. */
    public boolean isPathIgnored(final String path) {
        for (String p = path; p != null; p = p.contains(".") ? p.substring(0, p.lastIndexOf('.')) : null) {
            if (this.fieldNames.contains(p)) {
                return true;
            }
        }
        return false;
    }

    public boolean isIgnored(final FieldNode node) {
        return isPathIgnored(node.getQualifiedName());
    }

    public boolean isExcluded(final FieldNode node) {
        return isIgnored(node);
    }
}
