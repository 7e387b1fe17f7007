/*
 * Holds the last tab handed over by the tab registry and tells listeners when it changes. Equality
 * is record equality, so an unchanged tab, or the same tab described identically again, is not
 * announced.
 */
package t3.mcp.tabs;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import t3.mcp.context.AttachedTab;

/**
 * The editor tab the user has selected; listeners hear each change of it.
 */
public final class TabSelectionHub {

    private static final TabSelectionHub INSTANCE = new TabSelectionHub();

    private final List<Consumer<AttachedTab>> listeners = new CopyOnWriteArrayList<>();
    private volatile AttachedTab selected;

    private TabSelectionHub() {
    }

    public static TabSelectionHub getInstance() {
        return INSTANCE;
    }

    public AttachedTab getSelected() {
        return selected;
    }

    public void addListener(Consumer<AttachedTab> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<AttachedTab> listener) {
        listeners.removeIf(l -> l == listener);
    }

    void setSelected(AttachedTab tab) {
        if (Objects.equals(selected, tab)) return;
        selected = tab;
        // A change to null updates the value silently, so listeners never receive null.
        if (tab != null) listeners.forEach(l -> l.accept(tab));
    }
}
