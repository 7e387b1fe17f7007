package t3.utils.connman;

import t3.utils.tree.CollectionNode;
import t3.utils.tree.DatabaseNode;

/**
 * A view in the connection tree. It opens like a collection; the server runs its pipeline.
 */
public class ViewNode extends CollectionNode {

    private final ViewDefinition definition;

    public ViewNode(DatabaseNode databaseNode, ViewDefinition definition) {
        super(databaseNode, definition.name);
        this.definition = definition;
    }

    public ViewDefinition getDefinition() {
        return definition;
    }
}
