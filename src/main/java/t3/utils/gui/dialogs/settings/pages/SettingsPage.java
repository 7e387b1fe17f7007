package t3.utils.gui.dialogs.settings.pages;

import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.dialogs.settings.SettingsDialog;

/**
 * The pages of the settings dialog, in the order the dialog lists them.
 */
public enum SettingsPage {
    AIHELPER("AI Helper");

    private final String title;

    SettingsPage(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Builds the page's controls in the parent.
     */
    public SettingsDialog.Page createPage(Composite parent) {
        return switch (this) {
            case AIHELPER -> new AiHelperSettingsPage(parent);
        };
    }
}
