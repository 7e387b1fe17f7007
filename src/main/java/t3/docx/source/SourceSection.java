package t3.docx.source;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import t3.utils.document.FieldType;

/**
 * A field, named by its dotted path from the document, with the statistics of each type its values
 * had.
 */
public class SourceSection extends PathNode {
  private final String name;
  private final Map<FieldType, FieldStats> children = new LinkedHashMap<>();
  private int count;

  SourceSection(FieldStats parent, String key) {
    super(parent);
    SourceSection outer = parent.getField();
    this.name = outer == null ? key : outer.getName() + "." + key;
  }

  void add(Object value) {
    count++;
    children.computeIfAbsent(FieldStats.typeOf(value), type -> FieldStats.create(this, type)).add(value);
  }

  public String getName() {
    return name;
  }

  /**
   * How many of the enclosing objects hold this field.
   */
  public int getCount() {
    return count;
  }

  public Collection<FieldStats> getChildren() {
    return children.values();
  }

  @Override
  public PathNode[] getElements() {
    // A field is written in the style of its most frequent type.
    return children.values().stream()
        .max(Comparator.comparingInt(FieldStats::getCount))
        .map(stats -> new PathNode[] {stats, this})
        .orElse(new PathNode[] {this});
  }
}
