package t3.utils.settings.ai;

import java.beans.PropertyChangeListener;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Widget;

import t3.utils.settings.SettingsFile;

/**
 * The AI provider settings of the AI Helper, in ai-helper.properties: provider, baseUrl,
 * modelName and apiKey. Nothing is set at first, so no outside address is reached until the user
 * gives one. Listeners hear every save.
 */
public final class AiProviders {

    private static final AiProviders INSTANCE = new AiProviders();

    private final SettingsFile file = new SettingsFile("ai-helper.properties");
    private final PropertyListeners listeners = new PropertyListeners(this);

    private AiProviders() {
    }

    public static AiProviders getInstance() {
        return INSTANCE;
    }

    public AiProvider getActiveProvider() {
        try {
            return AiProvider.valueOf(file.load().getProperty("provider", AiProvider.OPENAI.name()));
        } catch (IllegalArgumentException e) {
            return AiProvider.OPENAI;
        }
    }

    public String getBaseUrl() {
        return file.load().getProperty("baseUrl", "").trim();
    }

    public String getModelName() {
        return file.load().getProperty("modelName", "").trim();
    }

    public String getApiKey() {
        return file.load().getProperty("apiKey", "").trim();
    }

    /**
     * The provider can be asked once it has an address and a model.
     */
    public boolean isConfigured() {
        return StringUtils.isNoneBlank(getBaseUrl(), getModelName());
    }

    public void save(AiProvider provider, String baseUrl, String modelName, String apiKey) {
        Properties values = new Properties();
        values.setProperty("provider", provider.name());
        values.setProperty("baseUrl", StringUtils.trimToEmpty(baseUrl));
        values.setProperty("modelName", StringUtils.trimToEmpty(modelName));
        values.setProperty("apiKey", StringUtils.trimToEmpty(apiKey));
        file.save(values);
        listeners.fire("aiProvider");
    }

    /**
     * The listener is dropped when owner is disposed.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener, Widget owner) {
        listeners.add(listener, owner);
    }
}
