package t3.eldanex.gui.chatGPT.prompt;

/**
 * An owner of a settings link: opens the settings its panel depends on.
 */
interface SettingsHandler {

    void openSettings();
}
