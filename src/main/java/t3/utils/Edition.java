package t3.utils;

import java.util.EnumSet;
import java.util.Set;

/**
 * The licence tier the program runs as. No licence exists, so the program is always the
 * unlicensed free edition; nothing (setting, property or key) selects another tier.
 */
public enum Edition {

    FREE(true, EnumSet.of(Feature.TABLE_VIEW_SEARCH));

    private final boolean restricted;
    private final Set<Feature> features;

    Edition(boolean restricted, Set<Feature> features) {
        this.restricted = restricted;
        this.features = features;
    }

    public static Edition current() {
        return FREE;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean hasFeature(Feature feature) {
        return features.contains(feature);
    }

    public static boolean isFeatureAvailable(Feature feature) {
        return current().hasFeature(feature);
    }
}
