package t3.utils.document;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

import org.eclipse.swt.graphics.Color;

/**
 * The outcome of comparing a field (or a whole document) with its counterpart. The *_SIDE values
 * mark the nodes of the two trees: X_SOURCE_SIDE is on the source tree and X_TARGET_SIDE on the
 * target tree. SOURCE_ONLY_TARGET_SIDE and TARGET_ONLY_SOURCE_SIDE are the empty counterparts
 * added opposite a one-sided node. The plain values are the status of a whole pair.
 */
public enum DiffStatus {
    IDENTICAL(null),
    DIFFERING(null),
    SOURCE_ONLY(null),
    TARGET_ONLY(null),
    DIFFERING_SOURCE_SIDE(new int[] {255, 236, 179}),
    DIFFERING_TARGET_SIDE(new int[] {255, 236, 179}),
    SOURCE_ONLY_SOURCE_SIDE(new int[] {200, 235, 200}),
    SOURCE_ONLY_TARGET_SIDE(new int[] {228, 242, 228}),
    TARGET_ONLY_TARGET_SIDE(new int[] {245, 205, 205}),
    TARGET_ONLY_SOURCE_SIDE(new int[] {250, 230, 230});

    /** The statuses of a node that has no counterpart, and of the counterparts added for it. */
    public static final Collection<DiffStatus> ONE_SIDE_ONLY = Collections.unmodifiableSet(EnumSet.of(
        SOURCE_ONLY_SOURCE_SIDE, SOURCE_ONLY_TARGET_SIDE, TARGET_ONLY_TARGET_SIDE, TARGET_ONLY_SOURCE_SIDE));

    private final int[] rgb;
    private Color syncColour;

    DiffStatus(final int[] rgb) {
        this.rgb = rgb;
    }

    /**
     * The row background for this status, or null for the default background. The colour needs
     * no device, so it is made once and never disposed.
     */
    public synchronized Color getSyncColour() {
        if (this.syncColour == null && this.rgb != null) {
            this.syncColour = new Color(this.rgb[0], this.rgb[1], this.rgb[2]);
        }
        return this.syncColour;
    }

    /**
     * The status of the same difference seen from the other tree; values without a side map to
     * themselves.
     */
    public DiffStatus getOtherSideType() {
        switch (this) {
            case DIFFERING_SOURCE_SIDE:   return DIFFERING_TARGET_SIDE;
            case DIFFERING_TARGET_SIDE:   return DIFFERING_SOURCE_SIDE;
            case SOURCE_ONLY_SOURCE_SIDE: return SOURCE_ONLY_TARGET_SIDE;
            case SOURCE_ONLY_TARGET_SIDE: return SOURCE_ONLY_SOURCE_SIDE;
            case TARGET_ONLY_TARGET_SIDE: return TARGET_ONLY_SOURCE_SIDE;
            case TARGET_ONLY_SOURCE_SIDE: return TARGET_ONLY_TARGET_SIDE;
            default:                      return this;
        }
    }
}
