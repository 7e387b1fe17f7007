package t3.eldanex.gui.chatGPT;

import java.util.Collection;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;

import t3.eldanex.gui.chatGPT.schema.FieldSchema;
import t3.eldanex.gui.chatGPT.schema.SchemaEntry;
import t3.eldanex.gui.prefs.ConnectionSettings;
import t3.utils.settings.WindowKey;
import t3.utils.settings.WindowSettings;
import t3.utils.settings.ai.AiProviders;

/**
 * The AI Helper's prompt texts and the small lookups its panels share.
 */
public final class ChatPrompts {

    private static final String GLOBAL_SYSTEM_PROMPT = """
            You are the AI Helper of Eldanex, a desktop client for MongoDB. Answer the user's \
            questions about their MongoDB data and about MongoDB itself, briefly.
            When a query answers the question, give it as one fenced ```javascript block holding a \
            single mongo shell command: db.<collection>.find(<filter>, <projection>) with optional \
            .sort(...), .skip(n) and .limit(n), or db.<collection>.aggregate([...]). Use the real \
            collection and field names. Write a longer script only when one command cannot do it.""";

    private ChatPrompts() {
    }

    /**
     * The system prompt of the AI Helper that the class implements.
     */
    public static String getSystemPrompt(Class<?> helper) {
        return GLOBAL_SYSTEM_PROMPT;
    }

    /**
     * The start of the context sent with each question; the tab, schema and lock context follow it.
     */
    public static String getContextPrefix(Class<?> helper) {
        return getSystemPrompt(helper);
    }

    /**
     * The name usage events give the helper.
     */
    public static String getSourceName(Class<?> helper) {
        return "GlobalAiHelpComposite".equals(helper.getSimpleName()) ? "Global AI Helper" : helper.getSimpleName();
    }

    /**
     * Whether a provider is configured, so questions can be sent.
     */
    public static boolean isAvailable() {
        return AiProviders.getInstance().isConfigured();
    }

    /**
     * The settings schema scans run with: those of a new connection.
     */
    public static ConnectionSettings getConnectionSettings() {
        return new ConnectionSettings();
    }

    /**
     * Keeps the user's choice after a rescan: a field stays in the prompt only if it was in it.
     */
    public static void restoreSelection(SchemaEntry entry, Collection<String> includedNames) {
        for (FieldSchema field : entry.getFields()) {
            field.setIncluded(includedNames.contains(field.getFieldName()));
        }
    }

    public static int[] loadWindowSize(WindowKey key, int defaultWidth, int defaultHeight) {
        return WindowSettings.getInstance().getSize(key, defaultWidth, defaultHeight);
    }

    public static void saveWindowSize(WindowKey key, int width, int height) {
        WindowSettings.getInstance().setSize(key, width, height);
    }

    /**
     * The client area of the monitor holding the point, or of the primary monitor.
     */
    public static Rectangle getMonitorBounds(Display display, Point point) {
        for (Monitor monitor : display.getMonitors()) {
            if (monitor.getBounds().contains(point)) return monitor.getClientArea();
        }
        return display.getPrimaryMonitor().getClientArea();
    }
}
