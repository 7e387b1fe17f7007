/*
 * Wraps a document node for one session and records when the wrapper was created, so callers can
 * age records and mark them expired. Construction inserts an "expired" boolean field set to false;
 * markExpired attaches a gray color provider and sets that field to true. Equality and hashing
 * compare the key plus the desc, threadId, connectionId, client and active fields, leaving out
 * expired and the creation time.
 */
package t3.eldanex.gui.taskmonitor;

import com.google.common.base.Objects;

import java.time.Instant;

import org.eclipse.swt.graphics.Color;

import t3.utils.document.ColorProvider;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldNode;
import t3.utils.document.FieldType;
import t3.utils.gui.Colors;

class SessionRecord {

  DocumentNode document;

  private final Instant createdAt = Instant.now();

  SessionRecord(DocumentNode node) {
    document = node;
    // Index 0 makes the flag the node's first child.
    document.insert(0, new FieldNode("expired", FieldType.BOOLEAN, false));
  }

  /**
   * True only once strictly more than the given seconds have passed: created at time t,
   * isOlderThan(30) is still false at exactly t+30s.
   */
  boolean isOlderThan(int seconds) {
    return Instant.now().isAfter(createdAt.plusSeconds(seconds));
  }

  final static Color grayColor = Colors.rgb(100,100,100);

  void markExpired() {
    document.getOrCreateAttachment(ColorProvider.class,(ColorProvider)()->grayColor);
    document.getChild("expired").setValue(true);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SessionRecord other = (SessionRecord) o;
    return Objects.equal(document.getKey(), other.document.getKey()) &&
        Objects.equal(document.getField("desc"),other.document.getField("desc")) &&
        Objects.equal(document.getField("threadId"), other.document.getField("threadId")) &&
        Objects.equal(document.getField("connectionId"), other.document.getField("connectionId")) &&
        Objects.equal(document.getField("client"), other.document.getField("client")) &&
        Objects.equal(document.getField("active"), other.document.getField("active"));
  }

  @Override public int hashCode() {
    return Objects.hashCode(document.getKey(), document.getField("desc"), document.getField("threadId"),
        document.getField("connectionId"), document.getField("client"), document.getField("active"));
  }
}
