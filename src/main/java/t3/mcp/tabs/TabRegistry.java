package t3.mcp.tabs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import app.eldanex.gui.AggregationTab;
import app.eldanex.gui.CollectionTab;
import t3.mcp.context.AttachedTab;
import t3.mcp.context.TabType;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.ConnectionManager;
import t3.utils.widgets.editor.EditorTab;

/**
 * The open editor tabs of the main window as AI Helpers can attach them. The window hands over
 * its tabs whenever they change; each tab keeps one id for its life, and listeners hear the id
 * of every tab that is gone.
 */
public final class TabRegistry {

    private static final TabRegistry INSTANCE = new TabRegistry();

    private final Map<EditorTab, UUID> ids = new WeakHashMap<>();
    private final List<Consumer<UUID>> removedListeners = new CopyOnWriteArrayList<>();
    private volatile List<AttachedTab> openTabs = List.of();

    private TabRegistry() {
    }

    public static TabRegistry getInstance() {
        return INSTANCE;
    }

    public void addTabRemovedListener(Consumer<UUID> listener) {
        removedListeners.add(listener);
    }

    /**
     * Removes by identity: callers keep the object they added.
     */
    public void removeTabRemovedListener(Consumer<UUID> listener) {
        removedListeners.removeIf(l -> l == listener);
    }

    public List<AttachedTab> getOpenTabs() {
        return openTabs;
    }

    /**
     * The tabs an AI Helper can be attached to: every open tab.
     */
    public Collection<AttachedTab> getAttachedTabs() {
        return openTabs;
    }

    /**
     * Takes the window's tabs in screen order and the selected one; tabs no longer among them are
     * announced as removed, and the selection goes to {@link TabSelectionHub}.
     */
    public void update(List<EditorTab> tabs, EditorTab active) {
        List<AttachedTab> current = new ArrayList<>();
        AttachedTab selected = null;
        for (EditorTab tab : tabs) {
            AttachedTab described = describe(tab, ids.computeIfAbsent(tab, t -> UUID.randomUUID()));
            current.add(described);
            if (tab == active) selected = described;
        }
        List<AttachedTab> previous = openTabs;
        openTabs = List.copyOf(current);
        for (AttachedTab old : previous) {
            if (current.stream().noneMatch(t -> t.tabId().equals(old.tabId()))) {
                removedListeners.forEach(l -> l.accept(old.tabId()));
            }
        }
        TabSelectionHub.getInstance().setSelected(selected);
    }

    private static AttachedTab describe(EditorTab tab, UUID id) {
        if (tab instanceof CollectionTab c && c.getConnection() != null) {
            return new AttachedTab(id, tab.getTitle(), TabType.COLLECTION_VIEWER, c.getConnection().isConnected(),
                    c.getConnection().getId().toString(), c.getConnection().getConnectionInfo().getName(),
                    c.getDatabase(), c.getCollection());
        }
        // An aggregation tab is first announced before it has its descriptor.
        if (tab instanceof AggregationTab a && a.getDescriptor() != null) {
            Map p = a.getDescriptor().getPreferences();
            String connectionId = (String) p.get("connectionId");
            ConnectionHandle c = connectionId == null ? null
                    : ConnectionManager.getInstance().getConnection(UUID.fromString(connectionId), false);
            return new AttachedTab(id, tab.getTitle(), TabType.AGGREGATION, c != null && c.isConnected(), connectionId,
                    c == null ? null : c.getConnectionInfo().getName(), (String) p.get("database"), (String) p.get("collection"));
        }
        return new AttachedTab(id, tab.getTitle(), TabType.OTHER, false, null, null, null, null);
    }
}
