package t3.utils.common.results;

/**
 * The counts of a synchronization run: items gone through (written or passed over), one-sided
 * items removed, and items refused because their _id was already taken.
 */
public class DiffSummary {

    private final int updatedCount;
    private final int removedCount;
    private final int conflictCount;

    public DiffSummary(int updatedCount, int removedCount, int conflictCount) {
        this.updatedCount = updatedCount;
        this.removedCount = removedCount;
        this.conflictCount = conflictCount;
    }

    public int getUpdatedCount() {
        return updatedCount;
    }

    public int getRemovedCount() {
        return removedCount;
    }

    public int getConflictCount() {
        return conflictCount;
    }
}
