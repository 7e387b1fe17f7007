package app.utils.docsview;

import java.util.Objects;

/**
 * Where a documents view is shown, e.g. a collection tab or an aggregation stage output. Saved
 * table states are kept apart per context, so the same documents can be laid out differently in
 * each place.
 */
public final class ViewContext {

    public static final ViewContext COLLECTION = new ViewContext("collection");
    public static final ViewContext AGGREGATION = new ViewContext("aggregation");

    private final String name;

    public ViewContext(final String name) {
        this.name = Objects.requireNonNull(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ViewContext && ((ViewContext) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
