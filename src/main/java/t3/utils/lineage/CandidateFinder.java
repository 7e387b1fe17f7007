package t3.utils.lineage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The datasets a field may belong to: those of the document holding it first (its own dataset,
 * then its nested documents'), then every other dataset of the tree.
 */
class CandidateFinder {
    private final LineageTree tree;

    CandidateFinder(LineageTree tree) {
        this.tree = tree;
    }

    Collection<Dataset> candidatesFor(DatasetSource source) {
        List<Dataset> candidates = new ArrayList<>();
        candidates.add(source.getDataset());
        for (FieldRef ref : source.getFields())
            candidates.add(ref.getDataset());

        for (Dataset dataset : tree.listAllDatasets())
            if (!candidates.contains(dataset))
                candidates.add(dataset);
        return candidates;
    }
}
