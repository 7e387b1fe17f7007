package t3.utils.settings;

/**
 * Program-wide query preferences, in global.properties: autoExecute (run a query that is opened
 * for the user at once, default true) and batchSize (documents fetched per page, default 50).
 */
public final class GlobalSettings {

    private static final GlobalSettings INSTANCE = new GlobalSettings();

    private final SettingsFile file = new SettingsFile("global.properties");

    private GlobalSettings() {
    }

    public static GlobalSettings getInstance() {
        return INSTANCE;
    }

    public boolean isAutoExecute() {
        return !"false".equalsIgnoreCase(file.load().getProperty("autoExecute", "true").trim());
    }

    public int getBatchSize() {
        try {
            return Integer.parseInt(file.load().getProperty("batchSize", "50").trim());
        } catch (NumberFormatException e) {
            return 50;
        }
    }
}
