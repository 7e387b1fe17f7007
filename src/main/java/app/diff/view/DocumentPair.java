package app.diff.view;

import org.bson.Document;

/**
 * The two documents of a pair as read from the server; either may be null when its side has no
 * such document.
 */
public class DocumentPair {

    private final Document source;
    private final Document target;

    public DocumentPair(Document source, Document target) {
        this.source = source;
        this.target = target;
    }

    public Document getSource() {
        return source;
    }

    public Document getTarget() {
        return target;
    }

    public boolean hasBoth() {
        return source != null && target != null;
    }

    public boolean isSourceOnly() {
        return source != null && target == null;
    }

    public boolean isTargetOnly() {
        return source == null && target != null;
    }
}
