package app.diff;

import java.util.Optional;

import t3.utils.document.FieldNode;

/**
 * One point where two documents differ: a pair of differing fields, or a field that only one side
 * has (the other side is empty).
 */
public class DiffEntry {

    private final Optional<FieldNode> source;
    private final Optional<FieldNode> target;

    /**
     * @param comparator the comparator that found the difference; the entry keeps only the sides
     */
    public DiffEntry(final DocumentComparator comparator, final Optional<FieldNode> source, final Optional<FieldNode> target) {
        this.source = source;
        this.target = target;
    }

    public Optional<FieldNode> getSource() {
        return this.source;
    }

    public Optional<FieldNode> getTarget() {
        return this.target;
    }
}
