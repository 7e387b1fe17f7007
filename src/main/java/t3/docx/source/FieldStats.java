package t3.docx.source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.BsonUndefined;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWithScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import com.mongodb.DBRef;

import t3.utils.document.FieldType;

/**
 * The values of one type that a field had in the sampled documents.
 */
public class FieldStats extends PathNode {
  private final FieldType type;
  protected int count;
  protected final List<Object> values = new ArrayList<>();

  protected FieldStats(PathNode parent, FieldType type) {
    super(parent);
    this.type = type;
  }

  /**
   * Objects and arrays also collect the fields and elements inside their values.
   */
  static FieldStats create(PathNode parent, FieldType type) {
    return switch (type) {
      case OBJECT -> new ObjectStats(parent);
      case ARRAY -> new ArrayStats(parent);
      default -> new FieldStats(parent, type);
    };
  }

  /**
   * The type of a value as the driver decodes it.
   */
  static FieldType typeOf(Object value) {
    return switch (value) {
      case null -> FieldType.NULL;
      case String s -> FieldType.STRING;
      case Integer i -> FieldType.NUMBER_INT;
      case Long l -> FieldType.NUMBER_LONG;
      case Double d -> FieldType.NUMBER;
      case Decimal128 d -> FieldType.NUMBER_DECIMAL;
      case Boolean b -> FieldType.BOOLEAN;
      case Date d -> FieldType.DATE;
      case ObjectId id -> FieldType.OBJECT_ID;
      case Map<?, ?> m -> FieldType.OBJECT;
      case List<?> l -> FieldType.ARRAY;
      case Binary b -> FieldType.BINARY;
      case CodeWithScope c -> FieldType.CODE_WITH_SCOPE;
      case Code c -> FieldType.CODE;
      case DBRef r -> FieldType.DBREF;
      case MaxKey k -> FieldType.MAX_KEY;
      case MinKey k -> FieldType.MIN_KEY;
      case BsonRegularExpression r -> FieldType.REGEX;
      case Pattern p -> FieldType.REGEX;
      case Symbol s -> FieldType.SYMBOL;
      case BsonTimestamp t -> FieldType.TIMESTAMP;
      case BsonUndefined u -> FieldType.UNDEFINED;
      default -> FieldType.UNKNOWN;
    };
  }

  void add(Object value) {
    count++;
    values.add(value);
  }

  public FieldType getFieldType() {
    return type;
  }

  public int getCount() {
    return count;
  }

  public List<Object> getValues() {
    return values;
  }

  /**
   * The field these values belong to; for array elements, the array's field. Null for the root.
   */
  public SourceSection getField() {
    PathNode node = parent;
    while (node != null && !(node instanceof SourceSection)) {
      node = node.parent;
    }
    return (SourceSection) node;
  }

  @Override
  public PathNode[] getElements() {
    if (parent == null) {
      return new PathNode[0];
    }
    if (parent instanceof SourceSection) {
      return new PathNode[] {this, parent};
    }
    // An array element has no name of its own: the array's path, then this element type.
    PathNode[] path = parent.getElements();
    PathNode[] elements = Arrays.copyOf(path, path.length + 1);
    elements[path.length] = this;
    return elements;
  }
}
