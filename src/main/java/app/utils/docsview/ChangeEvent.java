package app.utils.docsview;

import t3.utils.document.DiffLeaf;
import t3.utils.document.FieldNode;

/**
 * A change the user made to the documents of a table: a document added, changed or removed.
 * The owner of the documents writes it through, e.g. to the collection.
 */
public class ChangeEvent {

    public enum Kind {
        ADDED,
        CHANGED,
        REMOVED
    }

    private final Kind kind;
    private final DiffLeaf record;
    private final FieldNode field;

    public ChangeEvent(final Kind kind, final DiffLeaf record, final FieldNode field) {
        this.kind = kind;
        this.record = record;
        this.field = field;
    }

    public Kind getKind() {
        return kind;
    }

    public DiffLeaf getRecord() {
        return record;
    }

    /**
     * The field changed, or null when the whole document was added or removed.
     */
    public FieldNode getField() {
        return field;
    }
}
