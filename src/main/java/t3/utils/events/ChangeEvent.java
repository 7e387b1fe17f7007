package t3.utils.events;

/**
 * Something a view tells its owner about, e.g. that what it shows changed.
 */
public class ChangeEvent {

    private final Object source;

    public ChangeEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
