package t3.docx.source;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import t3.utils.document.FieldType;

/**
 * Object values (documents, embedded or top-level) with the fields found in them.
 */
public class ObjectStats extends FieldStats implements SourceContainer {
  private final Map<String, SourceSection> fields = new LinkedHashMap<>();

  ObjectStats(PathNode parent) {
    super(parent, FieldType.OBJECT);
  }

  @Override
  void add(Object value) {
    // The objects themselves are not kept, only their fields' values.
    count++;
    ((Map<?, ?>) value).forEach((name, fieldValue) ->
        fields.computeIfAbsent(String.valueOf(name), key -> new SourceSection(this, key)).add(fieldValue));
  }

  @Override
  public Collection<SourceSection> getChildren() {
    return fields.values();
  }
}
