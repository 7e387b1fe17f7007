/*
 * Builds a settings page that loads the AI provider choice, its endpoint fields and the proxy
 * settings from the AiProviders and NetworkSettings singletons into widgets. It writes them back
 * when the dialog calls performOk. The provider combo lists AiProvider constants in declaration
 * order, so the combo index and the enum ordinal are used interchangeably in both directions.
 * performOk checks the proxy port first and saves nothing if that check fails.
 */
package t3.utils.gui.dialogs.settings.pages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.dialogs.DialogUtil;
import t3.utils.gui.dialogs.settings.SettingsDialog;
import t3.utils.settings.ai.AiProvider;
import t3.utils.settings.ai.AiProviders;
import t3.utils.settings.ai.NetworkSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The AI Helper page: the provider, its base URL, model and API key, and the proxy the requests go
 * through.
 */
class AiHelperSettingsPage extends Composite implements SettingsDialog.Page {

    private final Combo provider;
    private final Text baseUrl;
    private final Text modelName;
    private final Text apiKey;
    private final Text proxyHost;
    private final Text proxyPort;

    AiHelperSettingsPage(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(GridLayoutBuilder.create().columns(1).margins(0, 0).build());
        AiProviders providers = AiProviders.getInstance();
        Group ai = group("AI provider");
        label(ai, "Provider:");
        provider = new Combo(ai, SWT.READ_ONLY);
        for (AiProvider p : AiProvider.values()) provider.add(p.getProviderName());
        // This works only because the items were added in values() order just above.
        provider.select(providers.getActiveProvider().ordinal());
        baseUrl = field(ai, "Base URL:", providers.getBaseUrl(), SWT.NONE);
        baseUrl.setMessage("e.g. http://127.0.0.1:8092/v1");
        modelName = field(ai, "Model:", providers.getModelName(), SWT.NONE);
        apiKey = field(ai, "API key:", providers.getApiKey(), SWT.PASSWORD);
        NetworkSettings network = NetworkSettings.getInstance();
        Group proxy = group("Proxy (leave empty for a direct connection)");
        proxyHost = field(proxy, "Host:", network.getProxyHost(), SWT.NONE);
        // A stored port of 0 or less shows as an empty field. performOk turns an empty field back
        // into 0, so a round trip keeps "no port" as 0.
        proxyPort = field(proxy, "Port:", network.getProxyPort() > 0 ? String.valueOf(network.getProxyPort()) : "", SWT.NONE);
    }

    private Group group(String title) {
        Group group = new Group(this, SWT.NONE);
        group.setText(title);
        group.setLayout(GridLayoutBuilder.create().columns(2).build());
        group.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.TOP).grab(true, false).build());
        return group;
    }

    private static void label(Composite parent, String text) {
        new Label(parent, SWT.NONE).setText(text);
    }

    /**
     * Adds the label and then the text, so each pair fills one row of the two-column group. value
     * must not be null, because SWT's Text.setText rejects null with IllegalArgumentException.
     */
    private static Text field(Composite parent, String label, String value, int style) {
        label(parent, label);
        Text text = new Text(parent, SWT.BORDER | style);
        text.setText(value);
        text.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        return text;
    }

    @Override
    public Control getControl() {
        return this;
    }

    @Override
    public boolean performOk() {
        // Stays 0 when the field is blank or only whitespace, which is saved as no port.
        int port = 0;
        if (!proxyPort.getText().isBlank()) {
            try {
                port = Integer.parseInt(proxyPort.getText().trim());
            } catch (NumberFormatException e) {
                // -1 marks unparseable text so that the range check rejects it together with
                // out-of-range numbers. For example, "80a" gives -1 and "70000" gives 70000, and
                // both show the error. " 8080 " is trimmed to 8080 and accepted.
                port = -1;
            }
            if (port < 1 || port > 65535) {
                DialogUtil.showError(getShell(), "AI Helper", "The proxy port must be a number from 1 to 65535.");
                proxyPort.setFocus();
                return false;
            }
        }
        // This runs only after the port check has passed. The host is saved exactly as typed,
        // without trimming.
        NetworkSettings.getInstance().save(proxyHost.getText(), port);
        // The read-only combo always has a selection, set in the constructor, so the index is a
        // valid position in values().
        AiProviders.getInstance().save(AiProvider.values()[provider.getSelectionIndex()], baseUrl.getText(),
                modelName.getText(), apiKey.getText());
        return true;
    }
}
