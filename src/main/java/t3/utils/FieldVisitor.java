package t3.utils;

import t3.utils.document.FieldNode;

/**
 * Works on one field node at a time: visit for whatever the visitor computes, describe for the
 * text a tree or table row shows for the node.
 */
public interface FieldVisitor {

    Object visit(FieldNode node);

    String describe(FieldNode node);
}
