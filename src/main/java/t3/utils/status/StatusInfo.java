package t3.utils.status;

import t3.utils.events.ChangeEvent;

/**
 * The status line of a results view: which documents it shows and how long the run took.
 */
public class StatusInfo extends ChangeEvent {

    private final String text;

    public StatusInfo(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
