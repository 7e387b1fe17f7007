package t3.docx.source;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import t3.utils.document.FieldType;

/**
 * Array values: their lengths as values, and one row of statistics per type of their elements.
 */
public class ArrayStats extends FieldStats implements SourceTable {
  private final Map<FieldType, FieldStats> rows = new LinkedHashMap<>();

  ArrayStats(PathNode parent) {
    super(parent, FieldType.ARRAY);
  }

  @Override
  void add(Object value) {
    List<?> elements = (List<?>) value;
    count++;
    values.add(elements.size());
    elements.forEach(element -> rows.computeIfAbsent(typeOf(element), type -> create(this, type)).add(element));
  }

  @Override
  public Collection<FieldStats> getRows() {
    return rows.values();
  }
}
