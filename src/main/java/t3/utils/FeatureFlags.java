package t3.utils;

/**
 * Licence check on a {@link Feature}, answered by {@link Edition}. Rollout switches are
 * {@link FeatureFlag}, not this class.
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    public static boolean hasFeature(Feature feature) {
        return Edition.isFeatureAvailable(feature);
    }
}
