package t3.utils.persist;

/**
 * Passed to the constructors that rebuild objects from their saved form. It says where the
 * saved values come from, for messages about values that cannot be read.
 */
public class LoadContext {

    private final String source;

    public LoadContext(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
