package t3.utils;

/**
 * Feature checks as some callers write them; the answer always comes from {@link Edition}.
 */
public final class Features {

    private Features() {
    }

    public static boolean isOn(Feature feature) {
        return Edition.isFeatureAvailable(feature);
    }

    public static boolean hasFeature(Feature feature) {
        return Edition.isFeatureAvailable(feature);
    }
}
