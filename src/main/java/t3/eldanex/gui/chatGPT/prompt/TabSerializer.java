/*
 * Converts AttachedTab to and from a string-keyed map, storing the id and type as strings. Reading
 * back is lenient: a missing or unparsable id becomes a new random UUID, an unknown type becomes
 * TabType.OTHER, and connectionAvailable is true only for a stored Boolean.TRUE.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import t3.mcp.context.AttachedTab;
import t3.mcp.context.TabType;

final class TabSerializer {
  private TabSerializer() {}

  static Map<String, Object> toMap(AttachedTab tab) {
    Map<String, Object> data = new HashMap<>();
    data.put("tabId", tab.tabId() != null ? tab.tabId().toString() : null);
    data.put("tabName", tab.tabName());
    data.put("tabType", tab.tabType() != null ? tab.tabType().name() : null);
    data.put("connectionAvailable", tab.connectionAvailable());
    data.put("connectionId", tab.connectionId());
    data.put("connectionName", tab.connectionName());
    data.put("databaseName", tab.databaseName());
    data.put("collectionName", tab.collectionName());
    return data;
  }

  static AttachedTab fromMap(Map map) {
    // A random id cannot equal an open tab's id, so any later re-binding has to rely on the target
    // fields, not on the id.
    var tabId = parseUuid((String) map.get("tabId")).orElseGet(UUID::randomUUID);
    var tabName = (String) map.get("tabName");
    var tabType = parseTabType((String) map.get("tabType")).orElse(TabType.OTHER);
    // A string "true" and a null value both read as false.
    var connectionAvailable = Boolean.TRUE.equals(map.get("connectionAvailable"));

    return new AttachedTab(
      tabId,
      tabName,
      tabType,
      connectionAvailable,
      (String) map.get("connectionId"),
      (String) map.get("connectionName"),
      (String) map.get("databaseName"),
      (String) map.get("collectionName")
    );
  }

  static Optional<UUID> parseUuid(String value) {
    if (value == null || value.isBlank()) {
      return Optional.empty();
    }
    try {
      return Optional.of(UUID.fromString(value));
    } catch (IllegalArgumentException e) {
      return Optional.empty();
    }
  }

  static Optional<TabType> parseTabType(String value) {
    if (value == null || value.isBlank()) {
      return Optional.empty();
    }
    try {
      // valueOf needs the exact constant name, so a lower-case "other" is rejected and fromMap
      // falls back to OTHER.
      return Optional.of(TabType.valueOf(value));
    } catch (IllegalArgumentException e) {
      return Optional.empty();
    }
  }
}
