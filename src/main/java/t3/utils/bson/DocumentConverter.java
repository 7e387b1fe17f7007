package t3.utils.bson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bson.BsonDocument;
import org.bson.BsonDocumentReader;
import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.BsonUndefined;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.DocumentCodec;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWithScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import com.mongodb.DBRef;

import t3.utils.document.DiffArray;
import t3.utils.document.DiffDocument;
import t3.utils.document.DiffLeaf;
import t3.utils.document.DocumentGroup;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldNode;
import t3.utils.document.FieldType;

/**
 * Converts between the driver's document forms and the program's field trees.
 */
public class DocumentConverter {

    /**
     * One codec serves all decoding; each call supplies its own reader and a default decoder
     * context.
     */
    private static final DocumentCodec documentCodec = new DocumentCodec();

    private DocumentConverter() {
    }

    /**
     * A parsed query (typed BSON values) as a driver Document with plain Java values.
     */
    public static Document toBsonDocument(final BsonDocument parsed) {
        // Decoding turns BSON types into the Java values a Document holds, e.g. BsonInt64 into
        // Long and BsonDateTime into Date.
        return documentCodec.decode(new BsonDocumentReader(parsed), DecoderContext.builder().build());
    }

    /**
     * One parsed value as the plain Java value a Document would hold.
     */
    public static Object toJavaValue(final BsonValue value) {
        // The codec decodes whole documents only, so the value is wrapped under the key "v" and
        // read back out.
        final Document wrapper = toBsonDocument(new BsonDocument("v", value));
        return wrapper.get("v");
    }

    /**
     * The field tree of a document, named by the text of its _id (or empty when it has none).
     */
    public static DiffLeaf toDiffLeaf(final Document document) {
        final Object id = document.get("_id");
        // The label comes from format, which quotes strings, so an _id of "42" is labelled with
        // quotes and an _id of 42 without. The _id field is still added as an ordinary child
        // below.
        final DocumentNode root = new DocumentNode(id == null ? "" : new FieldTextWriter().format(id), "_id");
        // Children follow the document's own entry order.
        for (Map.Entry<String, Object> entry : document.entrySet()) {
            root.addChild(toNode(entry.getKey(), entry.getValue()));
        }
        return root;
    }

    /**
     * A field node for a value: a document for maps, an array for lists, else a typed leaf.
     */
    public static FieldNode toNode(final String name, final Object value) {
        // Document implements Map, so nested Documents take this branch too; keys become names
        // through String.valueOf.
        if (value instanceof Map) {
            final DiffDocument node = new DiffDocument(name);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                node.addChild(toNode(String.valueOf(entry.getKey()), entry.getValue()));
            }
            return node;
        }
        if (value instanceof List) {
            final DiffArray node = new DiffArray(name);
            // Elements are named by position: the first "0", the next "1", and so on.
            int index = 0;
            for (Object element : (List<?>) value) {
                node.addElement(toNode(String.valueOf(index++), element));
            }
            return node;
        }
        // Anything that is not a map or list becomes a leaf carrying the raw value and its type.
        return new FieldNode(name, typeOf(value), value);
    }

    /**
     * The document a field tree stands for; array elements become list entries in order.
     */
    public static Document toDocument(final FieldNode root) {
        final Document document = new Document();
        // A later child with the same name as an earlier one replaces that value in the Document.
        for (FieldNode child : (List<FieldNode>) root.getChildren()) {
            document.put(child.getName(), toValue(child));
        }
        return document;
    }

    public static Object toValue(final FieldNode node) {
        // Arrays are checked first and become lists of their elements' values; other groups become
        // Documents.
        if (node instanceof DiffArray) {
            final List<Object> list = new ArrayList<>();
            for (FieldNode element : ((DiffArray) node).getChildren()) {
                list.add(toValue(element));
            }
            return list;
        }
        if (node instanceof DocumentGroup) {
            return toDocument(node);
        }
        // A leaf gives its stored value unchanged.
        return node.getValue();
    }

    /**
     * Nodes copied into a new array, deeply, so the originals keep their parents.
     */
    public static DiffArray toDiffArray(final String name, final List<FieldNode> nodes) {
        final DiffArray array = new DiffArray(name);
        int index = 0;
        for (FieldNode node : nodes) {
            // Each node is flattened to a plain value and rebuilt, so the new elements share no
            // node objects with the input and are renamed "0", "1", … by position.
            array.addElement(toNode(String.valueOf(index++), toValue(node)));
        }
        return array;
    }

    public static FieldType typeOf(final Object value) {
        if (value == null) return FieldType.NULL;
        if (value instanceof String) return FieldType.STRING;
        if (value instanceof Integer) return FieldType.NUMBER_INT;
        if (value instanceof Long) return FieldType.NUMBER_LONG;
        // Float is typed as NUMBER, the same as Double.
        if (value instanceof Double || value instanceof Float) return FieldType.NUMBER;
        if (value instanceof Decimal128) return FieldType.NUMBER_DECIMAL;
        if (value instanceof Boolean) return FieldType.BOOLEAN;
        if (value instanceof Date) return FieldType.DATE;
        if (value instanceof BsonTimestamp) return FieldType.TIMESTAMP;
        if (value instanceof ObjectId) return FieldType.OBJECT_ID;
        // Raw byte arrays and UUIDs count as BINARY, alongside driver Binary values.
        if (value instanceof Binary || value instanceof byte[] || value instanceof UUID) return FieldType.BINARY;
        if (value instanceof Pattern || value instanceof BsonRegularExpression) return FieldType.REGEX;
        if (value instanceof Symbol) return FieldType.SYMBOL;
        // CodeWithScope extends Code, so it has to be tested before Code to keep its own type.
        if (value instanceof CodeWithScope) return FieldType.CODE_WITH_SCOPE;
        if (value instanceof Code) return FieldType.CODE;
        if (value instanceof DBRef) return FieldType.DBREF;
        if (value instanceof BsonUndefined) return FieldType.UNDEFINED;
        if (value instanceof MinKey) return FieldType.MIN_KEY;
        if (value instanceof MaxKey) return FieldType.MAX_KEY;
        // A nested Document is a Map and lands here.
        if (value instanceof Map) return FieldType.DOCUMENT;
        if (value instanceof List) return FieldType.ARRAY;
        // Other values, e.g. Short or Character, fall through to UNKNOWN.
        return FieldType.UNKNOWN;
    }

    /**
     * The default value a new field of the type starts with.
     */
    public static Object defaultValue(final FieldType type) {
        // Types without a case here, such as NULL, BINARY or REGEX, start as null.
        switch (type) {
            case STRING: return "";
            case NUMBER_INT: return 0;
            case NUMBER_LONG: return 0L;
            case NUMBER: return 0.0;
            case NUMBER_DECIMAL: return Decimal128.parse("0");
            case BOOLEAN: return false;
            // DATE and OBJECT_ID produce a fresh value on each call: the current time and a new
            // ObjectId.
            case DATE: return new Date();
            case OBJECT_ID: return new ObjectId();
            case DOCUMENT: return new Document();
            case ARRAY: return new ArrayList<>();
            default: return null;
        }
    }

}
