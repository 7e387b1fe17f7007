/*
 * Anything with a name; labeled tree nodes show it as their label.
 */
package t3.model.tree.nodes;

public interface Nameable {

    String getName();
}
