/*
 * Wraps a PropertyChangeSupport whose events name the given source as their source. When an owner
 * widget is given, its dispose listener removes the listener again.
 */
package t3.utils.settings.ai;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.swt.widgets.Widget;

/**
 * Property change listeners that leave when the widget they belong to is disposed.
 */
final class PropertyListeners {

    private final PropertyChangeSupport support;

    PropertyListeners(Object source) {
        support = new PropertyChangeSupport(source);
    }

    void add(PropertyChangeListener listener, Widget owner) {
        support.addPropertyChangeListener(listener);
        if (owner != null) owner.addDisposeListener(e -> support.removePropertyChangeListener(listener));
    }

    void fire(String property) {
        // The old value is null, so PropertyChangeSupport never treats the event as unchanged and
        // never skips it.
        support.firePropertyChange(property, null, property);
    }
}
