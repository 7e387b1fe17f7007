package t3.utils.state;

import java.util.Map;

/**
 * The saved state of a component: a map of plain values (strings, numbers, booleans, lists and
 * maps of them) tagged with the type it rebuilds.
 */
public interface ComponentState extends Map<String, Object> {

    String getType();
}
