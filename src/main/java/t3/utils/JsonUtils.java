package t3.utils;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

public class JsonUtils {

  /**
   * Relaxed extended JSON, which plain JSON parsers read: numbers stay numbers.
   */
  public static String toJsonString(Document document) {
    return document.toJson(JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build());
  }
}
