/*
 * Checks feature availability against the settings home. In the restricted edition only
 * TABLE_VIEW_SEARCH is available through all four lookups, even when the flags file turns other
 * features on. Otherwise a flag is on unless the file sets it to false, with spaces around "="
 * accepted. The home property is cleared after each test.
 */
package t3.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditionTest {

    @TempDir
    Path home;

    @AfterEach
    void clear() {
        System.clearProperty(SettingsPaths.HOME_PROPERTY);
    }

    @Test
    void freeEditionOffersOnlyTableViewSearchWhateverTheSettingsSay() throws IOException {
        System.setProperty(SettingsPaths.HOME_PROPERTY, home.toString());
        // The file turns two other features on, and the assertions show the edition overrides it.
        Files.writeString(home.resolve(FeatureFlag.FILE_NAME), "SAVED_QUERIES_AND_HISTORY=true\nREAD_ONLY_LOCK=true\n");
        assertTrue(Edition.current().isRestricted());
        for (Feature feature : Feature.values()) {
            boolean expected = feature == Feature.TABLE_VIEW_SEARCH;
            assertEquals(expected, Edition.isFeatureAvailable(feature), feature.name());
            assertEquals(expected, Features.isOn(feature), feature.name());
            assertEquals(expected, Features.hasFeature(feature), feature.name());
            assertEquals(expected, FeatureFlags.hasFeature(feature), feature.name());
        }
    }

    @Test
    void featureFlagsAreOnUnlessTheSettingsTurnThemOff() throws IOException {
        System.setProperty(SettingsPaths.HOME_PROPERTY, home.toString());
        assertTrue(FeatureFlag.AI_HELPER_GLOBAL.isEnabled());
        // The file is written after a first flag check, and the next check sees it. Only the flag
        // named false turns off.
        Files.writeString(home.resolve(FeatureFlag.FILE_NAME), "TEAM_SHARING = false\n");
        assertFalse(FeatureFlag.TEAM_SHARING.isEnabled());
        assertTrue(FeatureFlag.AI_HELPER_GLOBAL.isEnabled());
    }
}
