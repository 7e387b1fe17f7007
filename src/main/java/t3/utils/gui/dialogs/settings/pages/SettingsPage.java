package t3.utils.gui.dialogs.settings.pages;

import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.dialogs.settings.SettingsDialog;
import t3.utils.gui.translation.labels.DeferredLabelHost;

/**
 * The pages of the settings dialog, in the order the dialog lists them.
 */
public enum SettingsPage {
    AIHELPER("AI Helper"),
    MCP("MCP");

    private final String title;

    SettingsPage(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Builds the page's controls in the parent; the label host takes the page's translatable labels.
     */
    public SettingsDialog.Page createPage(Composite parent, DeferredLabelHost labelHost) {
        return switch (this) {
            case AIHELPER -> new AiHelperSettingsPage(parent);
            case MCP -> new McpSettingsPage(parent, labelHost);
        };
    }
}
