package t3.utils.lineage;

import java.util.List;

import t3.sqlnosql.model.Relation;

/**
 * A relation of the lineage store with the lineage names of both its ends.
 */
public class LineageEntry {
    private final Relation relation;
    private final List<String> sourceNames;
    private final List<String> targetNames;

    LineageEntry(Relation relation, List<String> sourceNames, List<String> targetNames) {
        this.relation = relation;
        this.sourceNames = sourceNames;
        this.targetNames = targetNames;
    }
}
