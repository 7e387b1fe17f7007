package app.diff.view;

import java.util.EnumSet;

import t3.utils.FieldVisitor;
import t3.utils.document.DiffStatus;
import t3.utils.document.FieldNode;

/**
 * Utility class to control display formatting of tree/list contents
 */
public class DiffItemFormatter {

  /**
   * Render the text content of an arbitrary display item
   */
  public static String formatItemText(Object obj, FieldVisitor visitor) {

    if (obj instanceof FieldNode) {
      FieldNode node = (FieldNode) obj;
      DiffStatus mode = node.getMergeMode();
      // Nodes marked as standing on the opposite side of a one-sided element get no text. All
      // others are described by the visitor.
      if (EnumSet.of(DiffStatus.SOURCE_ONLY_TARGET_SIDE, DiffStatus.TARGET_ONLY_SOURCE_SIDE).contains(mode)) {
        return "";
      }
      return visitor.describe(node);
    }
    return "";
  }
}
