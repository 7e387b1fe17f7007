package t3.utils.document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A node with an ordered list of children: a document (children looked up by name) or an array
 * (elements looked up by position).
 */
public abstract class DocumentGroup extends FieldNode {

    protected final List<FieldNode> children = new ArrayList<>();

    protected DocumentGroup(final String name, final FieldType type) {
        super(name, type);
    }

    protected DocumentGroup(final FieldNode parent, final String name, final FieldType type) {
        super(parent, name, type);
    }

    /**
     * A read-only view, so callers that add children to another group while walking this list
     * cannot change it.
     */
    @Override
    public List<FieldNode> getChildren() {
        return Collections.unmodifiableList(this.children);
    }

    @Override
    public int childCount() {
        return this.children.size();
    }

    /**
     * The first child with this name, or null.
     */
    @Override
    public FieldNode getChild(final String name) {
        for (FieldNode child : this.children) {
            if (Objects.equals(child.getName(), name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * A group keeps its content in its children, not in its value, so it is empty when it has no
     * children. FieldTreeBuilder's REMOVE_EMPTY mode thus keeps array elements that are documents.
     */
    @Override
    public boolean isEmpty() {
        return this.children.isEmpty();
    }

    /**
     * Appends the child and links it to this group, to this group's array role and to the
     * container this group belongs to.
     */
    public void addChild(final FieldNode child) {
        this.children.add(child);
        attach(child);
    }

    /**
     * Removes the child; its own links are left as they were, so an undo can add it back.
     */
    public void removeChild(final FieldNode child) {
        this.children.remove(child);
    }

    /**
     * Puts the replacement where the child was, e.g. when an edit turns a value into a document.
     */
    public void replaceChild(final FieldNode child, final FieldNode replacement) {
        final int index = this.children.indexOf(child);
        if (index >= 0) {
            this.children.set(index, replacement);
            attach(replacement);
        }
    }

    protected void attach(final FieldNode child) {
        child.parent = this;
        child.array = this instanceof DiffArray ? (DiffArray) this : null;
        setContainer(child, this.container);
    }

    /**
     * A subtree built before it was added to its root has no container yet, so the container is
     * passed down to every descendant. A nested DiffLeaf stays its own container.
     */
    private static void setContainer(final FieldNode node, final DiffLeaf container) {
        if (node instanceof DiffLeaf) {
            return;
        }
        node.container = container;
        for (FieldNode child : (List<FieldNode>) node.getChildren()) {
            setContainer(child, container);
        }
    }
}
